/*
 * Defines a per-mode cache mapping an interface name or service name to its instances, with a
 * whole-map update and the ServiceMode it serves.
 */
package com.zalmevel.framework.remote.ribbon.discovery;

import com.zalmevel.framework.remote.enums.ServiceMode;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.client.ServiceInstance;

public interface ServiceList {

    /**
     * 获取服务列表
     * 若为interface- key = interfaceName; 若为path-key= serviceName
     *
     * @return
     */
    Map<String, List<ServiceInstance>> getServiceInstanceList();

    /**
     * 更新服务列表
     *
     * @param serviceInstances
     */
    void updateServiceInstanceList(Map<String, List<ServiceInstance>> serviceInstances);

    ServiceMode getServerMode();
}
