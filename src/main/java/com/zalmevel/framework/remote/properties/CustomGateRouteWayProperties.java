/*
 * Binds runtime gateway routes keyed by route name, not by list index. Each value has the same
 * fields as a static gateway route item.
 */
package com.zalmevel.framework.remote.properties;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 自定义网关路由配置(配置中心 weaver-gateway-custom-route.properties), 按路由名称配置, 例如
 * spring.cloud.gateway.runtime.routes.user.id=user
 * spring.cloud.gateway.runtime.routes.user.uri=lb://user-service
 * spring.cloud.gateway.runtime.routes.user.predicates[0]=Path=/api/user/**
 */
@ConfigurationProperties(prefix = CustomGateRouteWayProperties.PREFIX)
@Data
public class CustomGateRouteWayProperties {

    public static final String PREFIX = "spring.cloud.gateway.runtime";

    /**
     * The LinkedHashMap iterates routes in the order they were inserted. It starts empty, so no
     * configured routes gives an empty map, not null.
     */
    private Map<String, ConfigItem> routes = new LinkedHashMap<>();

    /**
     * 与{@link GateWayProperties.ConfigItem}相同的路由项
     */
    public static class ConfigItem extends GateWayProperties.ConfigItem {
    }
}
