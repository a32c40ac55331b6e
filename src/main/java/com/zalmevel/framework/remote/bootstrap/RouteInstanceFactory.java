/*
 * Gathers IRouteRule beans from a context and its ancestors into a static map keyed by bean name,
 * shared by every instance and read through getRouteRules. Each build adds or replaces entries by
 * name, and none are ever removed.
 */
package com.zalmevel.framework.remote.bootstrap;

import com.zalmevel.framework.remote.client.ribbon.balancer.rule.IRouteRule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

public class RouteInstanceFactory {


    private final static Map<String, IRouteRule> routeRules = new ConcurrentHashMap<>();

    public void buildRouteRules(ApplicationContext applicationContext) {
        Map<String, IRouteRule> routes = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, IRouteRule.class);
        if (!CollectionUtils.isEmpty(routes)) {
            routeRules.putAll(routes);
        }
    }

    public static Map<String, IRouteRule> getRouteRules() {
        return routeRules;
    }
}
