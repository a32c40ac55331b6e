/*
 * Holds the interface and path instance caches in two static concurrent maps, so every instance of
 * this class reads and writes the same data.
 */
package com.zalmevel.framework.remote.ribbon.balancer;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.client.ServiceInstance;

/**
 * 服务列表维护缓存
 */
public class ServiceInstanceClientImpl implements ServiceInstanceClient {

    private static volatile Map<String, List<ServiceInstance>> pullServerInstanceOfPath = Maps.newConcurrentMap();
    private static volatile Map<String, List<ServiceInstance>> pullServerInstanceOfInterface = Maps.newConcurrentMap();


    @Override
    public Map<String, List<ServiceInstance>> getServiceListOfInterface() {
        return pullServerInstanceOfInterface;
    }

    @Override
    public Map<String, List<ServiceInstance>> getServiceListOfPath() {
        return pullServerInstanceOfPath;
    }

    @Override
    public void setServerListOfInterface(Map<String, List<ServiceInstance>> service) {
        // Merges the new entries, then drops keys the new map lacks: cache {a, b} updated with {b,
        // c} becomes {b, c}, with b's list replaced; an empty argument empties the cache.
        pullServerInstanceOfInterface.putAll(service);
        pullServerInstanceOfInterface.keySet().retainAll(service.keySet());
    }

    @Override
    public void setServerListOfPath(Map<String, List<ServiceInstance>> service) {
        pullServerInstanceOfPath.putAll(service);
        pullServerInstanceOfPath.keySet().retainAll(service.keySet());
    }
}
