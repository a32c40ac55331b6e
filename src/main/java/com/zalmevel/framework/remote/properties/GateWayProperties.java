/*
 * Binds the static gateway route list. Each item holds an id, a target uri, its path predicates
 * and an order.
 */
package com.zalmevel.framework.remote.properties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 网关路由配置(配置中心 weaver-gateway.properties), 例如
 * spring.cloud.gateway.routes[0].id=user
 * spring.cloud.gateway.routes[0].uri=lb://user-service
 * spring.cloud.gateway.routes[0].predicates[0]=Path=/api/user/**
 */
@ConfigurationProperties(prefix = GateWayProperties.PREFIX)
@Data
public class GateWayProperties {

    public static final String PREFIX = "spring.cloud.gateway";

    /**
     * Starts empty, so a configuration without routes yields an empty list rather than null.
     */
    private List<ConfigItem> routes = new ArrayList<>();

    @Data
    public static class ConfigItem {

        private String id;

        /**
         * lb://服务名
         */
        private String uri;

        /**
         * 断言, 形如 Path=/api/user/**
         */
        private List<String> predicates = new ArrayList<>();

        /**
         * A primitive int, so a route without an order reads as 0.
         */
        private int order;
    }
}
