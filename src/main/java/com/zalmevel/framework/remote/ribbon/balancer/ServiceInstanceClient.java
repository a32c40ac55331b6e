/*
 * Declares a cache of service instance lists kept in two maps, one keyed by interface and one by
 * path, each read whole and replaced whole.
 */
package com.zalmevel.framework.remote.ribbon.balancer;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.client.ServiceInstance;

public interface ServiceInstanceClient {

    Map<String, List<ServiceInstance>> getServiceListOfInterface();

    Map<String, List<ServiceInstance>> getServiceListOfPath();

    void setServerListOfInterface(Map<String, List<ServiceInstance>> server);

    void setServerListOfPath(Map<String, List<ServiceInstance>> server);
}
