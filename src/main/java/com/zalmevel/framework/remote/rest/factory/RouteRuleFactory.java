/*
 * Gathers every IRouteRule bean from an application context and its ancestors into one concurrent
 * map keyed by bean name.
 */
package com.zalmevel.framework.remote.rest.factory;

import com.zalmevel.framework.remote.client.ribbon.balancer.rule.IRouteRule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

/**
 * @description: 创建默认的路由规则, 收集容器(含父容器)中的{@link IRouteRule}
 */
public class RouteRuleFactory implements RouteFactory {

    private final Map<String, IRouteRule> routeRules = new ConcurrentHashMap<>();

    @Override
    public void createRouteContext(ApplicationContext applicationContext) {
        Map<String, IRouteRule> routes = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, IRouteRule.class);
        if (!CollectionUtils.isEmpty(routes)) {
            // putAll merges, so repeated calls add rules and overwrite those with the same bean
            // name but never remove any.
            routeRules.putAll(routes);
        }
    }

    @Override
    public Map<String, IRouteRule> getRouteRules() {
        // Returns the live map, not a copy.
        return routeRules;
    }
}
