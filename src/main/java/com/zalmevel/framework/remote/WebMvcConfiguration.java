/*
 * Adds an HttpContextInterceptor to Spring MVC's handler chain in web applications, ordered last
 * at Integer.MAX_VALUE.
 */
package com.zalmevel.framework.remote;

import com.zalmevel.framework.remote.interceptor.HttpContextInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * web mvc 配置
 *
 */
@Configuration
@ConditionalOnWebApplication
public class WebMvcConfiguration implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // A new instance is created here rather than taken from the container, so it receives no
        // dependency injection.
        registry.addInterceptor(new HttpContextInterceptor()).order(Integer.MAX_VALUE);

    }
}
