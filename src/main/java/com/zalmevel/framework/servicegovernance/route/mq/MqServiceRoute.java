/*
 * Builds and checks routing dimensions for message-queue traffic: while ServiceRouteAPI reports MQ
 * routing unavailable, route lets everything through and createDimMap yields an empty map;
 * otherwise the map carries this host's IP plus the client IP and path held for the current
 * thread.
 */
package com.zalmevel.framework.servicegovernance.route.mq;

import com.zalmevel.framework.common.util.InetAddressUtils;
import com.zalmevel.framework.servicegovernance.filter.ServiceRouteThreadLocal;
import com.zalmevel.framework.servicegovernance.route.ServiceRouteAPI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class MqServiceRoute implements IMqServiceRoute {
    @Override
    public boolean route(Map<String, String> dimMap) {
        if (!ServiceRouteAPI.isMqAvailable()) {
            // Returning true accepts the message whenever MQ routing is switched off.
            return true;
        }
        return ServiceRouteAPI.routeMq(dimMap);
    }

    @Override
    public Map<String, String> createDimMap() {
        if (!ServiceRouteAPI.isMqAvailable()) {
            // This shared empty map is immutable, so callers cannot add entries to it.
            return Collections.emptyMap();
        }
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("senderIp", getLocalIp());
        // Read from the calling thread's context, so this must run on the thread that handled the
        // request.
        dataMap.put("clientIp", ServiceRouteThreadLocal.getClientIp());
        dataMap.put("path", ServiceRouteThreadLocal.getPath());
        return dataMap;
    }

    /**
     * 优先读取系统属性weaver.local.ip，否则使用InetAddress获取本地ip
     */
    private static String getLocalIp() {
        String ip = System.getProperty("weaver.local.ip");
        if (StringUtils.isEmpty(ip)) {
            // Reached only when the property is null or empty; ip stays null if no non-loopback
            // address is found.
            ip = Optional.ofNullable(InetAddressUtils.findFirstNonLoopbackAddress())
                    .map(address -> address.getHostAddress())
                    .orElse(null);
        }
        return ip;
    }
}
