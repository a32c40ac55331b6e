/*
 * Keeps the RPC-mode cache, keyed by interface name, in one concurrent map per instance that reads
 * return live and updates rewrite in place.
 */
package com.zalmevel.framework.remote.ribbon.discovery;

import com.google.common.collect.Maps;
import com.zalmevel.framework.remote.enums.ServiceMode;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.client.ServiceInstance;

/**
 * rpc 本地数据缓存
 */
public class RpcServiceList implements ServiceList {

    private volatile Map<String, List<ServiceInstance>> RPC_SEVER_LIST = Maps.newConcurrentMap();

    @Override
    public Map<String, List<ServiceInstance>> getServiceInstanceList() {
        return RPC_SEVER_LIST;
    }

    @Override
    public void updateServiceInstanceList(Map<String, List<ServiceInstance>> services) {
        // Removing keys absent from the new pull makes interfaces missing from it disappear.
        RPC_SEVER_LIST.putAll(services);
        // Example: cache {a, b} updated with {b, c} ends as {b, c} with b's new list; an empty
        // update empties it.
        RPC_SEVER_LIST.keySet().retainAll(services.keySet());
    }

    @Override
    public ServiceMode getServerMode() {
        return ServiceMode.RPC;
    }
}
