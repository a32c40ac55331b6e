/*
 * Collects DispatcherServlet customizers and filters on a MockMvc builder set up from the
 * application's own WebApplicationContext, then wraps the built MockMvc in InJvmMvc.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

import javax.servlet.Filter;

import org.springframework.test.web.servlet.setup.DefaultMockMvcBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 以应用自身的 WebApplicationContext 构建{@link InJvmMvc}(基于 MockMvc)
 */
public class DefaultInJvmMvcBuilder implements InJvmMvcBuilder {

    private final DefaultMockMvcBuilder mockMvcBuilder;

    public DefaultInJvmMvcBuilder(WebApplicationContext context) {
        this.mockMvcBuilder = MockMvcBuilders.webAppContextSetup(context);
    }

    public DefaultInJvmMvcBuilder addDispatcherServletCustomizer(InJvmDispatcherServletCustomizer customizer) {
        // Adapts the customizer to MockMvc's own customizer type through a method reference.
        mockMvcBuilder.addDispatcherServletCustomizer(customizer::customize);
        return this;
    }

    /**
     * 没有 urlPatterns 时过滤所有请求
     */
    public DefaultInJvmMvcBuilder addFilter(Filter filter, String... urlPatterns) {
        mockMvcBuilder.addFilter(filter, urlPatterns);
        return this;
    }

    @Override
    public InJvmMvc build() {
        // Only customizers and filters added before this call take part in the returned instance.
        return new InJvmMvc(mockMvcBuilder.build());
    }
}
