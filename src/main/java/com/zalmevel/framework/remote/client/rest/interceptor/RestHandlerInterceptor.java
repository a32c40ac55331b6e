/*
 * Declares hooks around a rest call: preHandle gets the app code, path, arguments and headers
 * beforehand, afterCompletion also gets the typed result, and getModel names the execution model.
 */
package com.zalmevel.framework.remote.client.rest.interceptor;

import com.zalmevel.framework.remote.client.enums.RestModel;

import org.springframework.http.HttpHeaders;

public interface RestHandlerInterceptor {

    /**
     * 在调用rest方法之前进入
     */
    void preHandle(String paasAppCode, String path, Object args, HttpHeaders headers);

    /**
     * 在调用rest方法之后进入
     */
    <T> void afterCompletion(String paasAppCode, String path, Object args, HttpHeaders headers, T result);

    /**
     * 拦截器执行模型
     *
     * @return 执行模型
     */
    RestModel getModel();
}
