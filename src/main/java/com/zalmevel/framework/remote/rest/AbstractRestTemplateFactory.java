/*
 * Holds three client registries shared by every subclass and instance through static maps, and
 * builds each RestTemplate on an OkHttp client configured from one RestProperties value. The path
 * and rpc registries map a client name to a map of templates, while the inner registry maps a name
 * straight to a template. Subclasses fill these maps, and the getters hand out the live maps
 * rather than copies.
 */
package com.zalmevel.framework.remote.rest;

import com.zalmevel.framework.remote.properties.RestClientProperties;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

public abstract class AbstractRestTemplateFactory {

    protected static Map<String, Map<String, RestTemplate>> restPathClient = new ConcurrentHashMap<>();

    protected static Map<String, Map<String, RestTemplate>> restRpcClient = new ConcurrentHashMap<>();

    protected static Map<String, RestTemplate> restInnerClient = new ConcurrentHashMap<>();


    protected static Map<String, RestTemplate> getRestInnerClient() {
        return restInnerClient;
    }

    protected static Map<String, Map<String, RestTemplate>> getRestPathClient() {
        return restPathClient;
    }

    protected static Map<String, Map<String, RestTemplate>> getRestRpcClient() {
        return restRpcClient;
    }

    protected RestTemplate buildRestTemplateOnOkHttp(RestClientProperties.RestProperties restProperties,
                                                     List<ClientHttpRequestInterceptor> interceptors) {
        RestTemplate restTemplate = new RestTemplate();
        // Every duration, including the pool keep-alive, is read as milliseconds; the retry
        // interceptor gets the max retry count and the timeout-retry flag from the same
        // properties.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new OkHttpRetryInterceptor(restProperties.getMaxRetry(), restProperties.isTimeOutRetry()))
                .connectionPool(new ConnectionPool(restProperties.getPoolMaxIdleConnections(), restProperties.getPoolKeepAliveDuration(), TimeUnit.MILLISECONDS))
                .connectTimeout(restProperties.getConnectTimeOut(), TimeUnit.MILLISECONDS)
                .writeTimeout(restProperties.getWriteTimeOut(), TimeUnit.MILLISECONDS)
                .readTimeout(restProperties.getReadTimeOut(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(restProperties.isRetryOnConnectionFailure())
                .build();

        // Routing requests through OkHttp3ClientHttpRequestFactory makes the pool, timeouts and
        // retry settings above apply to every call this template sends.
        OkHttp3ClientHttpRequestFactory clientHttpRequestFactory = new OkHttp3ClientHttpRequestFactory(okHttpClient);
        restTemplate.setRequestFactory(clientHttpRequestFactory);

        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        // In RestTemplate's default converter list, index 1 holds the String converter, whose
        // default charset is ISO-8859-1; replacing it in place keeps the list order and makes text
        // bodies use UTF-8.
        messageConverters.set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));

        // A null or empty list leaves the template without interceptors, as for the inner client.
        if (!CollectionUtils.isEmpty(interceptors)) {
            restTemplate.setInterceptors(interceptors);
        }
        return restTemplate;
    }
}
