/*
 * Binds upstream request headers to the current thread through HttpContextHolder while a request
 * is handled. It clears them on completion or when handling moves to async processing.
 */
package com.zalmevel.framework.remote.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.AsyncHandlerInterceptor;

/**
 * 请求进入时把上游透传的租户、用户、时区、调用链路等请求头放入线程上下文, 请求结束后清除
 */
public class HttpContextInterceptor implements AsyncHandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        HttpContextHolder.INSTANCE.putRequestHeaders(request);
        // Always returns true, so the request always continues.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        HttpContextHolder.INSTANCE.removeRequestHeaders();
    }

    @Override
    public void afterConcurrentHandlingStarted(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // In async handling afterCompletion does not run on this thread, so the headers are
        // cleared here to keep them from reaching the next request the thread serves.
        HttpContextHolder.INSTANCE.removeRequestHeaders();
    }
}
