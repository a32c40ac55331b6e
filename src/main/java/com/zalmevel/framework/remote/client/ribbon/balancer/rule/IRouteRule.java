/*
 * Declares routing hooks whose defaults pass everything through, so an implementation overrides
 * only the steps it needs.
 */
package com.zalmevel.framework.remote.client.ribbon.balancer.rule;

import com.zalmevel.framework.remote.client.entity.RouteInstance;
import com.zalmevel.framework.remote.client.enums.RestModel;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;

/**
 * RouteRule接口
 **/
public interface IRouteRule {


    /**
     * By default the candidate list comes back unchanged, and the request and body are ignored.
     */
    default List<ServiceInstance> routeInstance(List<ServiceInstance> serviceInstances, final HttpRequest httpRequest,final byte[] body) {
        return serviceInstances;
    }

    /**
     * By default no route is resolved: null is returned whatever the contexts, url or headers.
     */
    default RouteInstance routeServiceName(List<String> contexts, String url, HttpHeaders headers, Object args){
        return null;
    }

    /**
     * 路由执行模型
     *
     * @return 执行模型
     */
    default RestModel getModel(){
        return RestModel.ALL;
    }
}
