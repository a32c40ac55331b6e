/*
 * Dubbo router that narrows the provider list through ServiceRouteAPI, using a map of routing
 * dimensions built from the current call. route returns the list untouched when it is empty or the
 * route API reports unavailable. Otherwise it gathers tenant, user, client IP, path and route
 * headers from thread-local and RPC context, and adds consumer application, consumer host and the
 * first invoker's remote application. It then returns the routed subset. An empty subset becomes a
 * NO_INVOKER_AVAILABLE_AFTER_FILTER exception carrying the dimensions.
 */
package com.zalmevel.framework.remote.dubbo.ext.loadbalance.router;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;
import com.zalmevel.framework.servicegovernance.filter.ServiceRouteThreadLocal;
import com.zalmevel.framework.servicegovernance.route.ServiceRouteAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.utils.CollectionUtils;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.router.AbstractRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeaverFrameworkRouter extends AbstractRouter {

    private static final Logger log = LoggerFactory.getLogger(WeaverFrameworkRouter.class);

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {


        if (CollectionUtils.isEmpty(invokers) || !ServiceRouteAPI.isAvailable()) {
            return invokers;
        }

        Map<String,String> dimMap = createDimMap();
        // These three keys are written after createDimMap, so they replace any route header that
        // uses the same name.
        dimMap.put("consumer",url.getParameter("application"));
        dimMap.put("consumerIp",url.getHost());
        // The provider dimension comes from the first invoker's URL alone, so the whole list is
        // treated as one remote application.
        dimMap.put("provider",invokers.get(0).getUrl().getParameter("remote.application"));

        List<Invoker<T>> routeInvokerList = ServiceRouteAPI.routeInvoker(dimMap,invokers);

        if(!CollectionUtils.isEmpty(routeInvokerList)){
            return routeInvokerList;
        }

        // Filtering left no invoker, so the call stops here instead of continuing with an empty
        // list.
        String message = getMessage(dimMap, invokers);
        log.error("route message : {}", message);
        throw new RpcException(RpcException.NO_INVOKER_AVAILABLE_AFTER_FILTER, message);
    }

    /**
     * Serialising the invokers is best effort; if it throws, the message keeps only the dimension
     * map.
     */
    private String getMessage(Map<String, String> dimMap, List invokers) {
        StringBuilder tmp = new StringBuilder("No invoker available after filter, dimMap:" + dimMap);
        try{
            tmp.append(",invokers:"+ JSON.toJSONString(invokers));
        }catch (Exception e){

        }

        return tmp.toString();
    }


    /**
     * Any exception while reading context is logged, and the keys gathered so far are returned, so
     * routing continues with partial dimensions. Route headers are added last and replace
     * tenantId, userId, clientIp or path when they use those keys.
     */
    private Map<String, String> createDimMap() {
        Map<String, String> dimMap = new HashMap<>();
        try {
            dimMap.put("tenantId", TenantRpcContext.getTenantKey());
            dimMap.put("userId", TenantRpcContext.getEmployeeId());
            dimMap.put("clientIp", getClientIp());
            dimMap.put("path", ServiceRouteThreadLocal.getPath());
            Map<String, String> routeHeaders = ServiceRouteThreadLocal.getRouteHeaders();
            if (routeHeaders != null && !routeHeaders.isEmpty()) {
                dimMap.putAll(routeHeaders);
            }
        } catch (Exception e) {
            log.warn("",e);
        }
        return dimMap;
    }

    /**
     * Prefers the _clientIp attachment carried with the RPC call and falls back to the
     * thread-local value when the attachment is blank.
     */
    private String getClientIp() {
        String clientIp = RpcContext.getContext().getAttachment("_clientIp");
        if (StringUtils.isBlank(clientIp)) {
            clientIp = ServiceRouteThreadLocal.getClientIp();
        }
        return clientIp;
    }
}
