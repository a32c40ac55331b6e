/*
 * Collects RestHandlerInterceptor beans from the given context and its ancestors into one static
 * map keyed by bean name. Repeat calls add or overwrite entries by name and never remove any.
 * getRestInterceptors returns that live map, shared by every instance.
 */
package com.zalmevel.framework.remote.rest.factory;

import com.zalmevel.framework.remote.client.rest.interceptor.RestHandlerInterceptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

/**
 * @description: 创建默认的拦截器处理
 */
public class DefaultRestInterceptorFactory implements RestInterceptorFactory {

    private static final Map<String, RestHandlerInterceptor> restInterceptor = new ConcurrentHashMap<>();

    @Override
    public void createRestInterceptor(ApplicationContext applicationContext) {
        Map<String, RestHandlerInterceptor> routes = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, RestHandlerInterceptor.class);
        if (!CollectionUtils.isEmpty(routes)) {
            restInterceptor.putAll(routes);
        }
    }

    @Override
    public Map<String, RestHandlerInterceptor> getRestInterceptors() {
        return restInterceptor;
    }

}
