/*
 * Callback that adjusts the DispatcherServlet used for in-JVM calls; adapted in
 * DefaultInJvmMvcBuilder.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

import org.springframework.web.servlet.DispatcherServlet;

/**
 * 定制 JVM 内调用使用的 DispatcherServlet
 */
@FunctionalInterface
public interface InJvmDispatcherServletCustomizer {

    void customize(DispatcherServlet dispatcherServlet);
}
