/*
 * Keeps the path-mode cache, keyed by service name, in one concurrent map per instance that reads
 * return live and updates rewrite in place.
 */
package com.zalmevel.framework.remote.ribbon.discovery;

import com.google.common.collect.Maps;
import com.zalmevel.framework.remote.enums.ServiceMode;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.client.ServiceInstance;

/**
 * path 本地数据缓存
 */
public class PathServiceList implements ServiceList {

    private volatile Map<String, List<ServiceInstance>> PATH_SEVER_LIST = Maps.newConcurrentMap();

    @Override
    public Map<String, List<ServiceInstance>> getServiceInstanceList() {
        return PATH_SEVER_LIST;
    }

    @Override
    public void updateServiceInstanceList(Map<String, List<ServiceInstance>> service) {
        // Retaining only the new keys makes names missing from the new pull disappear.
        PATH_SEVER_LIST.putAll(service);
        // Example: cache {a, b} updated with {b, c} ends as {b, c} with b's new list; an empty
        // update empties it.
        PATH_SEVER_LIST.keySet().retainAll(service.keySet());
    }

    @Override
    public ServiceMode getServerMode() {
        return ServiceMode.PATH;
    }
}
