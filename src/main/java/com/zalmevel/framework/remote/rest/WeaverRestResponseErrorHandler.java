/*
 * Decides which RestTemplate responses count as errors and turns them into RemoteException.
 * hasError exempts Hessian and JSON-RPC bodies so their protocol clients read the error
 * themselves; other 4xx and 5xx statuses are errors, and handleError, called for those, reads the
 * whole body and throws.
 */
package com.zalmevel.framework.remote.rest;

import com.zalmevel.framework.remote.common.exception.RemoteException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * Rest 客户端响应错误处理: 4xx/5xx 抛出{@link RemoteException}, 错误码为 HTTP 状态码, 消息带响应内容;
 * rpc 协议的响应(hessian、json-rpc)自带错误内容, 交给协议客户端读取
 */
public class WeaverRestResponseErrorHandler implements ResponseErrorHandler {

    /**
     * Shared instance; the class holds only constant fields, so one object serves every template.
     */
    public static final WeaverRestResponseErrorHandler INSTANCE = new WeaverRestResponseErrorHandler();

    private static final MediaType HESSIAN = MediaType.valueOf("x-application/hessian");

    private static final MediaType JSON_RPC = MediaType.valueOf("application/json-rpc");

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        MediaType contentType = response.getHeaders().getContentType();
        // includes compares type and subtype only, so a Hessian or JSON-RPC reply with a charset
        // parameter is still exempt, whatever its status.
        if (null != contentType && (HESSIAN.includes(contentType) || JSON_RPC.includes(contentType))) {
            return false;
        }
        // resolve returns null for codes outside the known series, such as 600, and those then
        // count as no error.
        HttpStatus.Series series = HttpStatus.Series.resolve(response.getRawStatusCode());
        return HttpStatus.Series.CLIENT_ERROR == series || HttpStatus.Series.SERVER_ERROR == series;
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        MediaType contentType = response.getHeaders().getContentType();
        // Falls back to UTF-8 when there is no Content-Type or it names no charset.
        Charset charset = null == contentType || null == contentType.getCharset() ? StandardCharsets.UTF_8 : contentType.getCharset();
        String body = StreamUtils.copyToString(response.getBody(), charset);
        // For a 503 the code is "503" and the message is Remote response status[503], body[...].
        throw new RemoteException(String.valueOf(response.getRawStatusCode()),
                "Remote response status[" + response.getRawStatusCode() + "], body[" + body + "]");
    }
}
