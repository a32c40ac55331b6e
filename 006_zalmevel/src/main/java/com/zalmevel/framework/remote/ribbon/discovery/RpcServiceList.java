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

    /**
     * The reference never changes. Updates replace the contents, so maps returned earlier see
     * every new pull.
     */
    private volatile Map<String, List<ServiceInstance>> RPC_SEVER_LIST = Maps.newConcurrentMap();

    @Override
    public Map<String, List<ServiceInstance>> getServiceInstanceList() {
        return RPC_SEVER_LIST;
    }

    @Override
    public void updateServiceInstanceList(Map<String, List<ServiceInstance>> services) {
        // Clearing first makes interfaces missing from the new pull disappear.
        RPC_SEVER_LIST.clear();
        RPC_SEVER_LIST.putAll(services);
    }

    @Override
    public ServiceMode getServerMode() {
        return ServiceMode.RPC;
    }
}
