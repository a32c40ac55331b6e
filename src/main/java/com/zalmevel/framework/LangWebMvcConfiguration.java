/*
 * Registers the language interceptor in Spring MVC, but only when MVC is on the classpath and the
 * app runs as a web application, so each HTTP request's Langtype header reaches the thread's
 * language context.
 */
package com.zalmevel.framework;

import com.zalmevel.framework.lang.interceptor.LangContextInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ConditionalOnClass(WebMvcConfigurer.class)
@ConditionalOnWebApplication
public class LangWebMvcConfiguration implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Highest precedence puts it ahead of other interceptors, so their code already sees the
        // request's language.
        registry.addInterceptor(new LangContextInterceptor()).order(Ordered.HIGHEST_PRECEDENCE);
    }

}
