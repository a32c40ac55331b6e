/*
 * Builds an in-JVM Spring MVC invoker for servlet web applications. The builder is created over
 * the web application context and given a dispatcher customizer that copies three WebMvcProperties
 * flags, then every InJvmMvcBuilderCustomizer bean is applied to it in list order. InJvmMvc is
 * built from whichever InJvmMvcBuilder bean exists, and a separate invoker bean wraps the
 * framework's rest Jackson ObjectMapper. Ordering after WebMvcAutoConfiguration and
 * FrameworkJacksonAutoConfiguration lets those configurations register their beans first.
 */
package com.zalmevel.framework.remote;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmevel.framework.remote.rest.injvm.DefaultRestMvcInvoker;
import com.zalmevel.framework.remote.rest.injvm.RestMvcInvoker;
import com.zalmevel.framework.remote.rest.injvm.mvc.DefaultInJvmMvcBuilder;
import com.zalmevel.framework.remote.rest.injvm.mvc.InJvmDispatcherServletCustomizer;
import com.zalmevel.framework.remote.rest.injvm.mvc.InJvmMvc;
import com.zalmevel.framework.remote.rest.injvm.mvc.InJvmMvcBuilder;
import com.zalmevel.framework.remote.rest.injvm.mvc.InJvmMvcBuilderCustomizer;
import com.zalmevel.framework.remote.rest.injvm.mvc.SpringBootInJvmMvcBuilderCustomizer;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Spring Mvc injvm 驱动配置
 *
 */
@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@AutoConfigureAfter({WebMvcAutoConfiguration.class, FrameworkJacksonAutoConfiguration.class})
@EnableConfigurationProperties({ServerProperties.class, WebMvcProperties.class})
public class RestInJvmMvcAutoConfiguration {
    private final WebApplicationContext context;

    private final WebMvcProperties webMvcProperties;


    // The sole constructor, so Spring injects both arguments without @Autowired.
    RestInJvmMvcAutoConfiguration(WebApplicationContext context,
                                  WebMvcProperties webMvcProperties) {
        this.context = context;
        this.webMvcProperties = webMvcProperties;
    }

    /**
     * Mvc invoker 构建器
     *
     * @param customizers rest mvc 用户配置
     */
    @Bean
    @ConditionalOnMissingBean({InJvmMvcBuilder.class})
    public DefaultInJvmMvcBuilder inJvmMvcBuilder(List<InJvmMvcBuilderCustomizer> customizers) {
        DefaultInJvmMvcBuilder builder = new DefaultInJvmMvcBuilder(context);
        builder.addDispatcherServletCustomizer(new RestInJvmMvcAutoConfiguration.JvmMvcDispatcherServletCustomizer(webMvcProperties));
        for(InJvmMvcBuilderCustomizer customizer:customizers){
            customizer.customize(builder);
        }
        return builder;
    }

    @Bean
    public SpringBootInJvmMvcBuilderCustomizer springBootInJvmMvcBuilderCustomizer(){
        return new SpringBootInJvmMvcBuilderCustomizer(context);
    }

    @Bean
    @ConditionalOnMissingBean
    public InJvmMvc inJvmMvc(InJvmMvcBuilder builder){
        return builder.build();
    }


    // Applies the OPTIONS, TRACE and missing-handler settings from the same WebMvcProperties the
    // application binds, so the in-JVM dispatcher follows the configured values.
    private static class JvmMvcDispatcherServletCustomizer implements InJvmDispatcherServletCustomizer {

        private final WebMvcProperties webMvcProperties;

        JvmMvcDispatcherServletCustomizer(WebMvcProperties webMvcProperties) {
            this.webMvcProperties = webMvcProperties;
        }

        @Override
        public void customize(DispatcherServlet dispatcherServlet) {
            dispatcherServlet.setDispatchOptionsRequest(this.webMvcProperties.isDispatchOptionsRequest());
            dispatcherServlet.setDispatchTraceRequest(this.webMvcProperties.isDispatchTraceRequest());
            dispatcherServlet.setThrowExceptionIfNoHandlerFound(this.webMvcProperties.isThrowExceptionIfNoHandlerFound());
        }
    }

    @Bean
    public RestMvcInvoker defaultRestMvcInvoker(@Qualifier("frameworkRestJacksonObjectMapper") ObjectMapper frameworkJacksonObjectMapper){
        // When the qualified bean resolves to null, the mapper comes from
        // FrameworkJacksonAutoConfiguration's static getter instead.
        if(null == frameworkJacksonObjectMapper){
            frameworkJacksonObjectMapper = FrameworkJacksonAutoConfiguration.getObjectMapper();
        }
        return new DefaultRestMvcInvoker(frameworkJacksonObjectMapper);
    }

}
