/*
 * Consumer-side Dubbo filter that stops a call when the route service rejects the chosen provider
 * address. It consults ServiceRouteAPI only when RouteUtils.hasRoute finds no route marker for the
 * current service key. RouteRandomLoadBalance.select sets that marker in the same RpcContext, so
 * calls it has already filtered are not checked a second time.
 */
package com.zalmevel.framework.remote.dubbo.ext.loadbalance;

import com.zalmevel.framework.servicegovernance.route.ServiceRouteAPI;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.common.utils.CollectionUtils;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dubbo 路由，用于检查dubbo消费者
 *
 */
@Activate(group = {"consumer"}, order = 100)
public class RouteFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(RouteFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation inv)
            throws RpcException {
        // The route check runs only when the marker is absent and the route service is available;
        // otherwise the call goes straight to the invoker.
        if (!RouteUtils.hasRoute() && ServiceRouteAPI.isAvailable()) {
            // 将路由维度参数加入map
            Map<String, String> dimMap = RouteUtils.createDimMap();
            URL invokerUrl = invoker.getUrl();
            String provider = invokerUrl.getParameter("remote.application");
            dimMap.put("provider", provider);
            dimMap.put("consumer", RpcContext.getContext().getUrl().getParameter("application"));
            dimMap.put("consumerIp", RpcContext.getContext().getLocalAddress().getHostString());
            String invokerIp = invokerUrl.getHost() + ":" + invokerUrl.getPort();
            List<String> routeIpList = ServiceRouteAPI.route(dimMap, Arrays.asList(invokerIp));
            if (CollectionUtils.isEmpty(routeIpList)) {
                throw new RuntimeException("No provider:" + provider
                        + ", dimMap : " + dimMap
                        + ", invokerIp : " + invokerIp);
            }
        }
        try {
            return invoker.invoke(inv);
        } catch (Throwable e) {
            throw e;
        }
    }
}
