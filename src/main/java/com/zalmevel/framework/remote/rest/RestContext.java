/*
 * Holds the settings for one REST client: the RestTemplate to call through, the retry limit,
 * whether timeouts are retried, and the base properties. Lombok generates accessors, a builder and
 * toString.
 */
package com.zalmevel.framework.remote.rest;

import com.zalmevel.framework.remote.properties.RestClientProperties;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import org.springframework.web.client.RestTemplate;

@Data
@Builder
@ToString
public class RestContext {

    /**
     * {@link RestTemplate} 工具类
     */
    private RestTemplate restTemplate;

    /**
     * 最大重试次数
     */
    private Integer maxRetry;

    /**
     * 是否进行超时重试
     */
    private Boolean timeOutRetry;

    /**
     * rest基础配置
     */
    private RestClientProperties.RestProperties restProperties;

}
