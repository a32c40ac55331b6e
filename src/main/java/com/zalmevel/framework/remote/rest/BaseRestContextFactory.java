/*
 * Builds a RestContext around a RestTemplate whose requests go through an OkHttp client configured
 * from RestProperties. createRestContext simply delegates to the OkHttp variant. The returned
 * context carries the template, the retry count, the timeout-retry flag and the properties object
 * itself. Each call creates its own RestTemplate, OkHttpClient and ConnectionPool, so contexts
 * built here share no connections.
 */
package com.zalmevel.framework.remote.rest;

import com.zalmevel.framework.remote.properties.RestClientProperties;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 抽象RestContext上下文
 * @packagename: com.zalmevel.framework.remote.rest
 */
public abstract class BaseRestContextFactory {

    /**
     * 创建Rest上下文
     * @param restProperties
     * @return
     */
    protected RestContext createRestContext(RestClientProperties.RestProperties restProperties, List<ClientHttpRequestInterceptor> interceptors) {
        // 使用okhttp容器
        return createRestContextByOkHttp(restProperties, interceptors);
    }

    /**
     * 创建Rest上下文--使用OKhttp客户端
     * @param restProperties
     * @param interceptors
     * @return
     */
    protected RestContext createRestContextByOkHttp(RestClientProperties.RestProperties restProperties, List<ClientHttpRequestInterceptor> interceptors) {
        // 初始化RestTemplate
        RestTemplate restTemplate = new RestTemplate();
        // Every duration here, including the pool keep-alive, is read as milliseconds, and the
        // idle-connection count caps the pool of this one client only.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectionPool(new ConnectionPool(restProperties.getPoolMaxIdleConnections(), restProperties.getPoolKeepAliveDuration(), TimeUnit.MILLISECONDS))
                .connectTimeout(restProperties.getConnectTimeOut(), TimeUnit.MILLISECONDS)
                .writeTimeout(restProperties.getWriteTimeOut(), TimeUnit.MILLISECONDS)
                .readTimeout(restProperties.getReadTimeOut(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(restProperties.isRetryOnConnectionFailure()).build();
        OkHttp3ClientHttpRequestFactory clientHttpRequestFactory = new OkHttp3ClientHttpRequestFactory(okHttpClient);
        restTemplate.setRequestFactory(clientHttpRequestFactory);
        // 设置字符集编码
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        // Index 1 of RestTemplate's default converter list holds the String converter, so this
        // swaps it for one that reads and writes UTF-8; the step depends on that default order.
        messageConverters.set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
        // A null or empty list leaves the template with no interceptors, which is how the
        // heartbeat context is built.
        if (!CollectionUtils.isEmpty(interceptors)) {
            restTemplate.setInterceptors(interceptors);
        }
        // Retry settings are not applied to the template; they only travel in the context for
        // callers to use.
        return RestContext.builder().restTemplate(restTemplate).maxRetry(restProperties.getMaxRetry())
                .timeOutRetry(restProperties.isTimeOutRetry())
                .restProperties(restProperties)
                .build();
    }


}
