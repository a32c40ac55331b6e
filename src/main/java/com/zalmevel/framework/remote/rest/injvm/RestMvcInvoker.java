package com.zalmevel.framework.remote.rest.injvm;

import java.io.IOException;
import java.lang.reflect.Type;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * 在本JVM内直接交给 Spring MVC 处理 rest 请求(不经过网络), 响应按 responseType 转换
 */
public interface RestMvcInvoker {

    <T> T invoke(String url, HttpMethod httpMethod, HttpHeaders headers, Object body, Class<T> responseType,
                 Object... urlVariables) throws IOException;

    <T> T invoke(String url, HttpMethod httpMethod, HttpHeaders headers, Object body, Type responseType,
                 Object... urlVariables) throws IOException;
}
