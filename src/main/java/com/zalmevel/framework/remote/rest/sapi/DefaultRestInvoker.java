/*
 * Performs a REST call to a named service, either in-process or over HTTP. Both invoke overloads
 * apply the same test. The call stays in-process, through the lazily injected RestMvcInvoker, only
 * when in-JVM routing is enabled, the local MVC support serves the path, the target service is
 * this application and the content type is JSON or multipart. Otherwise it goes through the
 * RestContext's RestTemplate and only the response body is returned. In-process calls made during
 * an active transaction may be logged with a stack trace.
 */
package com.zalmevel.framework.remote.rest.sapi;

import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.rest.RestContext;
import com.zalmevel.framework.remote.rest.RestMvcSupport;
import com.zalmevel.framework.remote.rest.injvm.RestMvcInvoker;
import com.zalmevel.framework.remote.utils.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class DefaultRestInvoker implements RestInvoker {

    private static final Logger log = LoggerFactory.getLogger(DefaultRestInvoker.class);

    @Autowired
    private RestMvcSupport restMvcSupport;

    @Autowired
    @Lazy
    private RestMvcInvoker restMvcInvoker;

    @Override
    public <T> T invoke(RestContext restContext, String serviceName, String path, String url, HttpMethod httpMethod,
                        HttpEntity httpEntity, Class<T> responseType, Object... urlVariables) throws IOException {
        if (isInJvm(path, httpEntity.getHeaders(), serviceName)) {
            printf(path);
            return restMvcInvoker.invoke(url, httpMethod, httpEntity.getHeaders(), httpEntity.getBody(), responseType, urlVariables);
        }
        return restContext.getRestTemplate().exchange(url, httpMethod, httpEntity, responseType, urlVariables).getBody();
    }


    @Override
    public <T> T invoke(RestContext restContext, String serviceName, String path, String url, HttpMethod httpMethod,
                        HttpEntity httpEntity, ParameterizedTypeReference<T> responseType, Object... urlVariables) throws IOException {
        if (isInJvm(path, httpEntity.getHeaders(), serviceName)) {
            printf(path);
            // The ParameterizedTypeReference is reduced to its java.lang.reflect.Type, so generic
            // response types such as List<Foo> reach the in-process invoker intact.
            return restMvcInvoker.invoke(url, httpMethod, httpEntity.getHeaders(), httpEntity.getBody(), responseType.getType(), urlVariables);
        }
        return restContext.getRestTemplate().exchange(url, httpMethod, httpEntity, responseType, urlVariables).getBody();
    }

    /**
     * Logs only when both the environment flag and Spring's transaction manager report an active
     * transaction; the stack trace of a fresh RuntimeException records the caller, and the message
     * says it is informational, not an error.
     */
    private void printf(String path) {
        if (!RestContextEnv.isActualTransactionActive()) {
            return;
        }
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            log.info("不是报错只是记录,忽略此信息 Transaction record invocation[sapi]. path->[{}],stackTrace->[{}] ", path, LogUtils.printStackTrace(new RuntimeException()));
        }
    }

    private boolean isInJvm(String path, HttpHeaders headers, String serviceName) {
        // Content types are compared with equals, so media type parameters count: a null content
        // type, or one whose parameters differ from the three listed forms, fails every check and
        // sends the call over HTTP.
        return RestContextEnv.isRestPathInJvm() &&
                restMvcSupport.isMatchPath(path) &&
                RestContextEnv.getApplicationName().equals(serviceName)
                && (Objects.equals(headers.getContentType(), MediaType.APPLICATION_JSON) ||
                Objects.equals(headers.getContentType(), MediaType.APPLICATION_JSON_UTF8) ||
                Objects.equals(headers.getContentType(), MediaType.MULTIPART_FORM_DATA));
    }


    /**
     * Expands urlVariables positionally into the template after the path has been rebuilt segment
     * by segment.
     */
    private URI buildURI(String uriTemplate, Object... urlVariables) {
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(uriTemplate);
        parsePathIfNecessary(uriComponentsBuilder);
        return uriComponentsBuilder.build(urlVariables);
    }

    /**
     * Rebuilds the path segment by segment.
     */
    private void parsePathIfNecessary(UriComponentsBuilder result) {
        UriComponents uric = result.build();
        String path = uric.getPath();
        // Clearing the path and re-adding each segment drops empty segments, so "/a//b/" becomes
        // "/a/b" before the trailing slash is restored below, giving "/a/b/".
        result.replacePath(null);
        for (String segment : uric.getPathSegments()) {
            result.pathSegment(segment);
        }

        // Preserve trailing slash
        if (path != null && path.endsWith("/")) {
            result.path("/");
        }
    }
}
