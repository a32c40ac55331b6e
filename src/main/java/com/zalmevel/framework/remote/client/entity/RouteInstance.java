package com.zalmevel.framework.remote.client.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 路由规则{@code IRouteRule#routeServiceName}选中的服务
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RouteInstance {

    /**
     * 选中的服务名称
     */
    private String serviceName;
}
