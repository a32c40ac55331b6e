package com.zalmevel.framework.remote;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 框架 Rest 调用使用的 Jackson 序列化工具(bean 名 frameworkRestJacksonObjectMapper)
 * 排在 Spring Boot 的 Jackson 配置之后, 应用默认的(@Primary) ObjectMapper 不受影响
 */
@Configuration
@AutoConfigureAfter(JacksonAutoConfiguration.class)
public class FrameworkJacksonAutoConfiguration {

    /**
     * 忽略对方多出的字段, 与 HTTP 交互时的反序列化一致
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    @Bean
    public ObjectMapper frameworkRestJacksonObjectMapper() {
        return getObjectMapper();
    }
}
