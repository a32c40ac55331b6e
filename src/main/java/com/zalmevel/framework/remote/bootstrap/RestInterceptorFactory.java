/*
 * Collects every RestHandlerInterceptor bean of a context and its ancestors into one static map
 * keyed by bean name, read through a static getter. The map is shared by all instances; repeated
 * builds add or overwrite entries by name and never remove any.
 */
package com.zalmevel.framework.remote.bootstrap;

import com.zalmevel.framework.remote.client.rest.interceptor.RestHandlerInterceptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

public class RestInterceptorFactory {


    private final static Map<String, RestHandlerInterceptor> restInterceptor = new ConcurrentHashMap<>();

    public void buildRestInterceptor(ApplicationContext applicationContext) {
        Map<String, RestHandlerInterceptor> routes = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, RestHandlerInterceptor.class);
        if (!CollectionUtils.isEmpty(routes)) {
            restInterceptor.putAll(routes);
        }
    }

    public static Map<String, RestHandlerInterceptor> getRestInterceptor() {
        // Returns the live shared map, not a copy.
        return restInterceptor;
    }
}
