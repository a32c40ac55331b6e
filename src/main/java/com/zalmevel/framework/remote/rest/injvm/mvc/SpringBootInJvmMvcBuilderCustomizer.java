/*
 * Copies the application's enabled servlet filter registrations onto the in-JVM MVC builder,
 * keeping each one's URL patterns. Spring Boot's own ServletContextInitializerBeans collects the
 * filters, so in-JVM calls see the same filter set as HTTP requests.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

import org.springframework.boot.web.servlet.AbstractFilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletContextInitializerBeans;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * JVM 内调用与 HTTP 调用经过相同的过滤器: 加入应用中已启用的 Filter(Filter bean 与 FilterRegistrationBean 注册的, 按其 url 映射与顺序)
 */
public class SpringBootInJvmMvcBuilderCustomizer implements InJvmMvcBuilderCustomizer {

    private final WebApplicationContext context;

    public SpringBootInJvmMvcBuilderCustomizer(WebApplicationContext context) {
        this.context = context;
    }

    @Override
    public void customize(DefaultInJvmMvcBuilder builder) {
        // ServletContextInitializerBeans returns the filters in their configured order, so
        // addFilter receives them in that order. The isInstance check is needed because the stream
        // can also hold other initializer types. Disabled registrations are dropped. An empty URL
        // pattern set becomes an empty array.
        new ServletContextInitializerBeans(context, AbstractFilterRegistrationBean.class).stream()
                .filter(AbstractFilterRegistrationBean.class::isInstance)
                .map(AbstractFilterRegistrationBean.class::cast)
                .filter(AbstractFilterRegistrationBean::isEnabled)
                .forEach(registration -> builder.addFilter(registration.getFilter(),
                        StringUtils.toStringArray(registration.getUrlPatterns())));
    }
}
