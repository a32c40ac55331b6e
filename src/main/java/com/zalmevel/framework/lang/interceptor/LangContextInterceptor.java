/*
 * Copies the Langtype request header into LangContext before each handler runs. It clears the
 * value when the request completes or switches to async handling, so a pooled request thread does
 * not carry one request's language into the next.
 */
package com.zalmevel.framework.lang.interceptor;

import com.zalmevel.framework.lang.LangContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.AsyncHandlerInterceptor;

public class LangContextInterceptor implements AsyncHandlerInterceptor {
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // With no header nothing is set, and the request is never blocked.
        if (null != request.getHeader("Langtype")) {
            LangContext.setLangType(request.getHeader("Langtype"));
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        LangContext.removeLangType();
    }

    @Override
    public void afterConcurrentHandlingStarted(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // The request thread is handed back when async handling starts, so the value is cleared
        // here as well as in afterCompletion.
        LangContext.removeLangType();
    }
}
