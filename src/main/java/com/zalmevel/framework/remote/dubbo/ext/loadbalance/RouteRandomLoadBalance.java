/*
 * Random load balancing restricted to providers that the route service accepts. select first marks
 * the service key as routed through RouteUtils.setRoute. It then asks ServiceRouteAPI about each
 * invoker's host:port one at a time and hands only the accepted invokers to
 * RandomLoadBalance.doSelect.
 */
package com.zalmevel.framework.remote.dubbo.ext.loadbalance;

import com.zalmevel.framework.servicegovernance.route.ServiceRouteAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.utils.CollectionUtils;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.loadbalance.RandomLoadBalance;

/**
 * 随机负载均衡（带路由标识）
 */
public class RouteRandomLoadBalance extends RandomLoadBalance {

    @Override
    public <T> Invoker<T> select(List<Invoker<T>> invokers, URL url, Invocation invocation) {
        // With no invokers, or no route service, selection falls back to doSelect on the given
        // list without setting the route marker.
        if (CollectionUtils.isEmpty(invokers) || !ServiceRouteAPI.isAvailable()) {
            return doSelect(invokers, url, invocation);
        }

        // The marker is set before filtering so that RouteFilter, running later in the same
        // RpcContext, skips its per-call check.
        RouteUtils.setRoute();
        Map<String, String> grayDimMap = RouteUtils.createDimMap();
        grayDimMap.put("consumer", url.getParameter("application"));
        grayDimMap.put("consumerIp", url.getHost());

        List<Invoker<T>> filteredList = new ArrayList<Invoker<T>>();
        for(Invoker invoker: invokers) {
            URL invokerUrl = invoker.getUrl();
            // The same map is reused across the loop, so provider is overwritten for each invoker
            // while the tenant, user, client and consumer entries stay fixed.
            grayDimMap.put("provider", invokerUrl.getParameter("remote.application"));
            List<String> routeIpList = ServiceRouteAPI.route(grayDimMap, Arrays.asList(invokerUrl.getHost() + ":" + invokerUrl.getPort()));
            if(!CollectionUtils.isEmpty(routeIpList)) {
                filteredList.add(invoker);
            }
        }

        if (CollectionUtils.isEmpty(filteredList)) {
            // When no invoker passes routing, an RpcException is thrown rather than using the unfiltered list.
            throw new RpcException(RpcException.NO_INVOKER_AVAILABLE_AFTER_FILTER,
                    "No provider available after route filtering for service " + url.getServiceKey()
                            + ", method " + invocation.getMethodName());
        }
        return doSelect(filteredList, url, invocation);
    }
}
