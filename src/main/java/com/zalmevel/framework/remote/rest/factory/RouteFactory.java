package com.zalmevel.framework.remote.rest.factory;

import com.zalmevel.framework.remote.client.ribbon.balancer.rule.IRouteRule;

import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * @description: 路由规则工厂
 */
public interface RouteFactory {

    /**
     * 收集容器中的路由规则{@link IRouteRule}
     */
    void createRouteContext(ApplicationContext applicationContext);

    /**
     * 返回路由规则, key 为 bean 名称
     */
    Map<String, IRouteRule> getRouteRules();
}
