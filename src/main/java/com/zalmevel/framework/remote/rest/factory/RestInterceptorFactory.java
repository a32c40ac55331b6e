package com.zalmevel.framework.remote.rest.factory;

import com.zalmevel.framework.remote.client.rest.interceptor.RestHandlerInterceptor;

import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * @description: Rest拦截器工厂
 */
public interface RestInterceptorFactory {

    /**
     * 创建Rest配置的拦截器
     */
    void createRestInterceptor(ApplicationContext applicationContext);

    /**
     * 返回Rest拦截器
     */
    Map<String,RestHandlerInterceptor> getRestInterceptors();
}
