/*
 * Servlet request for in-JVM calls, a MockHttpServletRequest created with the servlet context,
 * HTTP method name and request URI.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

import javax.servlet.ServletContext;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * JVM 内调用的请求: 不经网络, 直接交给本应用的 Spring MVC 处理
 */
public class InJvmHttpServletRequest extends MockHttpServletRequest {

    public InJvmHttpServletRequest(ServletContext servletContext, String method, String requestURI) {
        super(servletContext, method, requestURI);
    }
}
