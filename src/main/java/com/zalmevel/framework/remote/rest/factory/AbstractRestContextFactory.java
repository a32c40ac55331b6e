/*
 * Builds a RestContext: a RestTemplate on an OkHttp client whose pool and timeouts come from
 * RestProperties, with the framework error handler, a UTF-8 string converter and optional request
 * interceptors. The same properties also supply the retry settings carried by the context.
 */
package com.zalmevel.framework.remote.rest.factory;

import com.zalmevel.framework.remote.properties.RestClientProperties;
import com.zalmevel.framework.remote.rest.RestContext;
import com.zalmevel.framework.remote.rest.WeaverRestResponseErrorHandler;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.WeaverOkHttp3ClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * @description: 创建客户端公共类
 */
public abstract class AbstractRestContextFactory {

    /**
     * Subclasses reach this through super.createRestContext, and a null or empty interceptor list
     * yields a template without interceptors.
     */
    protected RestContext createRestContext(RestClientProperties.RestProperties restProperties,
                                            List<ClientHttpRequestInterceptor> interceptors) {
        return createRestContextByOkHttp(restProperties,interceptors);
    }

    protected RestContext createRestContextByOkHttp(RestClientProperties.RestProperties restProperties,
                                              List<ClientHttpRequestInterceptor> interceptors){
        RestTemplate restTemplate = new RestTemplate();

        // Every duration, including the pool keep-alive, is read as milliseconds; for example a
        // poolKeepAliveDuration of 300000 keeps idle connections for five minutes.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(restProperties.getPoolMaxIdleConnections()
                        , restProperties.getPoolKeepAliveDuration(), TimeUnit.MILLISECONDS))
                .connectTimeout(restProperties.getConnectTimeOut(), TimeUnit.MILLISECONDS)
                .writeTimeout(restProperties.getWriteTimeOut(), TimeUnit.MILLISECONDS)
                .readTimeout(restProperties.getReadTimeOut(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(restProperties.isRetryOnConnectionFailure())
                .build();

        WeaverOkHttp3ClientHttpRequestFactory clientHttpRequestFactory = new WeaverOkHttp3ClientHttpRequestFactory(okHttpClient);

        restTemplate.setRequestFactory(clientHttpRequestFactory);
        restTemplate.setErrorHandler(WeaverRestResponseErrorHandler.INSTANCE);
        //定制converter
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        // In RestTemplate's default converter list, index 1 holds the String converter and index 2
        // the Resource converter. Replacing index 1 makes text bodies use UTF-8 rather than the
        // String converter's ISO-8859-1 default, and the step relies on that default order.
        messageConverters.set(1,new StringHttpMessageConverter(StandardCharsets.UTF_8));
        messageConverters.set(2,new ResourceHttpMessageConverter());

        // Skipped when null or empty, which lets the inner beat client pass null.
        if (! CollectionUtils.isEmpty(interceptors)){
            restTemplate.setInterceptors(interceptors);
        }

        return RestContext.builder()
                .restTemplate(restTemplate)
                .maxRetry(restProperties.getMaxRetry())
                .timeOutRetry(restProperties.isTimeOutRetry())
                .restProperties(restProperties).build();
    }
}
