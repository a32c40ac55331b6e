/*
 * Request factory that sends GET and HEAD without a body, because OkHttp refuses a body for them.
 * All other methods behave as in Spring's OkHttp3 factory.
 */
package org.springframework.http.client;

import java.io.IOException;
import java.net.URI;

import okhttp3.OkHttpClient;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * OkHttp3 请求工厂: OkHttp 拒绝带请求体的 GET/HEAD, 这类请求发送时不带请求体, 其余与
 * {@link OkHttp3ClientHttpRequestFactory} 相同
 */
public class WeaverOkHttp3ClientHttpRequestFactory extends OkHttp3ClientHttpRequestFactory {

    /**
     * The client is kept here because the subclass below needs it to build each request.
     */
    private final OkHttpClient client;

    public WeaverOkHttp3ClientHttpRequestFactory(OkHttpClient client) {
        super(client);
        this.client = client;
    }

    @Override
    public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) {
        // The class sits in Spring's own package so it can reach OkHttp3ClientHttpRequest, which
        // is not public.
        return new OkHttp3ClientHttpRequest(this.client, uri, httpMethod) {
            @Override
            protected ClientHttpResponse executeInternal(HttpHeaders headers, byte[] content) throws IOException {
                // OkHttp's own check decides this, and it rejects a body only for GET and HEAD.
                if (okhttp3.internal.http.HttpMethod.permitsRequestBody(httpMethod.name())) {
                    return super.executeInternal(headers, content);
                }
                // Removing the header keeps a Content-Length from a dropped body from being sent.
                headers.remove(HttpHeaders.CONTENT_LENGTH);
                return super.executeInternal(headers, new byte[0]);
            }
        };
    }
}
