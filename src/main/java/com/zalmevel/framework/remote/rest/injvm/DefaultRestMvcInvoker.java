/*
 * Serves a rest call inside this JVM by building a servlet request from the URL, headers and body
 * and running it through InJvmMvc instead of the network. The Class overload delegates to the Type
 * overload, which expands and encodes the URL, hands buildRequest to InJvmMvc, applies the isOk
 * matcher and converts the UTF-8 response text with Jackson. The caller's request context is
 * captured before the nested call and restored afterwards whatever the outcome.
 */
package com.zalmevel.framework.remote.rest.injvm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.interceptor.HttpContextHolder;
import com.zalmevel.framework.remote.rest.injvm.mvc.InJvmHttpServletRequest;
import com.zalmevel.framework.remote.rest.injvm.mvc.InJvmMvc;
import com.zalmevel.framework.remote.rest.injvm.mvc.InJvmMvcResult;
import com.zalmevel.framework.remote.rest.injvm.mvc.InJvmMvcResultMatchers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockPart;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * 在本JVM内把 rest 请求交给{@link InJvmMvc}: 请求的路径、参数、请求头与请求体同 HTTP 调用,
 * 响应状态非 200 时抛出{@link RemoteException}(错误码为状态码), 响应内容按 responseType 由 Jackson 转换
 */
public class DefaultRestMvcInvoker implements RestMvcInvoker {

    private final ObjectMapper objectMapper;

    /**
     * Set by field injection rather than through the constructor.
     */
    @Autowired
    private InJvmMvc inJvmMvc;

    public DefaultRestMvcInvoker(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T invoke(String url, HttpMethod httpMethod, HttpHeaders headers, Object body, Class<T> responseType,
                        Object... urlVariables) throws IOException {
        return (T) invoke(url, httpMethod, headers, body, (Type) responseType, urlVariables);
    }

    /**
     * Uses only the path and query of the expanded URL: for /user/{id}?q={q} with 7 and "a b",
     * placeholders fill in order and encode() gives path /user/7 and query q=a%20b, while the host
     * is ignored.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T invoke(String url, HttpMethod httpMethod, HttpHeaders headers, Object body, Type responseType,
                        Object... urlVariables) throws IOException {
        // 只取路径与参数, 主机部分(服务名)不参与
        UriComponents uri = UriComponentsBuilder.fromUriString(url).buildAndExpand(urlVariables).encode();
        InJvmMvcResult result;
        // 嵌套请求在本线程上运行, 其 HttpContextInterceptor 结束时清除上下文: 调用后恢复调用方请求的上下文
        Runnable restoreContext = HttpContextHolder.INSTANCE.captureRequestHeaders();
        try {
            result = inJvmMvc.perform(servletContext -> buildRequest(servletContext, uri, httpMethod, headers, body))
                    .andExpect(InJvmMvcResultMatchers.status().isOk()).andReturn();
        } catch (IOException | RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RemoteException("Rest inJvm invoke failed. url[" + uri.getPath() + "],errMsg->[" + ex.getMessage() + "]", ex);
        } finally {
            // Runs on success and failure alike, so the caller's context is back before the
            // response is read.
            restoreContext.run();
        }
        String content = result.getResponse().getContentAsString(StandardCharsets.UTF_8);
        // String callers get the raw text, even when empty; other types get null for an empty body
        // and Jackson conversion otherwise, with constructType keeping generic types such as
        // List<Foo>.
        if (String.class == responseType) {
            return (T) content;
        }
        if (content.isEmpty()) {
            return null;
        }
        return objectMapper.readValue(content, objectMapper.constructType(responseType));
    }

    private InJvmHttpServletRequest buildRequest(ServletContext servletContext, UriComponents uri, HttpMethod httpMethod,
                                                 HttpHeaders headers, Object body) {
        // Path comes from the encoded uri; the query string stays encoded while the parameters
        // below are decoded.
        InJvmHttpServletRequest request = new InJvmHttpServletRequest(servletContext, httpMethod.name(), uri.getPath());
        request.setQueryString(uri.getQuery());
        // Each value becomes its own parameter and a name without a value maps to "": ?a=1&a=2&b
        // gives a=[1,2] and b=[""].
        uri.getQueryParams().forEach((name, values) -> values.forEach(value -> request.addParameter(
                UriUtils.decode(name, StandardCharsets.UTF_8), null == value ? "" : UriUtils.decode(value, StandardCharsets.UTF_8))));
        if (null != headers) {
            headers.forEach((name, values) -> values.forEach(value -> request.addHeader(name, value)));
        }
        try {
            // No content type is set here beyond what the copied headers carry.
            if (body instanceof MultiValueMap) {
                // multipart/form-data: 文件为 part, 其余为参数
                for (Map.Entry<?, ? extends List<?>> entry : ((MultiValueMap<?, ?>) body).entrySet()) {
                    String name = String.valueOf(entry.getKey());
                    for (Object value : entry.getValue()) {
                        if (value instanceof Resource) {
                            Resource resource = (Resource) value;
                            try (InputStream in = resource.getInputStream()) {
                                request.addPart(new MockPart(name, resource.getFilename(), StreamUtils.copyToByteArray(in)));
                            }
                        } else {
                            // Non-Resource values become parameters via String.valueOf, so a null
                            // value arrives as "null".
                            request.addParameter(name, String.valueOf(value));
                        }
                    }
                }
            } else if (body instanceof byte[]) {
                request.setContent((byte[]) body);
            } else if (body instanceof String) {
                request.setContent(((String) body).getBytes(StandardCharsets.UTF_8));
            } else if (null != body) {
                // Any other non-null object is serialized to JSON; a null body leaves the request
                // without content.
                request.setContent(objectMapper.writeValueAsBytes(body));
            }
        } catch (IOException ex) {
            // Failures reading a Resource or serializing the body are wrapped with the cause.
            throw new RemoteException("Rest inJvm request body failed.errMsg->[" + ex.getMessage() + "]", ex);
        }
        return request;
    }
}
