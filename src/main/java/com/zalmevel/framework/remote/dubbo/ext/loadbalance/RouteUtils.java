/*
 * Shared helpers for the route filter and the load balancer. createDimMap builds the common
 * routing dimensions. setRoute and hasRoute keep a "true" marker in RpcContext under the consumer
 * URL's service key, which records that routing has already been done for the call.
 */
package com.zalmevel.framework.remote.dubbo.ext.loadbalance;

import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;
import com.zalmevel.framework.utils.HttpRequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.rpc.RpcContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dubbo路由工具类
 */
final class RouteUtils {

    private static final Logger log = LoggerFactory.getLogger(RouteUtils.class);

    /**
     * 用于路由判断
     *
     * @return 路由维度参数
     */
    static Map<String, String> createDimMap() {
        Map<String, String> dimMap = new HashMap<String, String>();
        // Any exception stops filling the map and is only logged, so callers may get a map that
        // holds just the entries added before the failure.
        try {
            // 添加租户id
            dimMap.put("tenantId", TenantRpcContext.getTenantKey());
            // 添加用户id
            dimMap.put("userId", TenantRpcContext.getEmployeeId());

            // 优先使用RPC附件中的clientip，否则从HTTP请求中获取
            String clientIp = RpcContext.getContext().getAttachment("clientip");
            if (StringUtils.isBlank(clientIp)) {
                clientIp = HttpRequestUtils.getClientIp();
            }
            dimMap.put("clientIp", clientIp);
        } catch (Exception e) {
            log.warn("", e);
        }
        return dimMap;
    }

    static void setRoute() {
        try {
            RpcContext.getContext().set(RpcContext.getContext().getConsumerUrl().getServiceKey(), "true");
        } catch (Exception e) {
            // 获取consumerUrl失败时忽略
        }
    }

    static boolean hasRoute() {
        try {
            // A missing marker and a consumer URL that cannot be read both yield false.
            return "true".equals(RpcContext.getContext().get(RpcContext.getContext().getConsumerUrl().getServiceKey()));
        } catch (Exception e) {
            // 获取consumerUrl失败时视为未设置路由
            return false;
        }
    }
}
