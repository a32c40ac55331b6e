package com.zalmevel.framework.remote.ribbon.discovery;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;

/**
 * Looks up service instances by service id.
 */
public interface CustomDiscoveryClient {

    /**
     * Gets all ServiceInstances associated with a particular serviceId.
     * @param serviceId The serviceId to query.
     * @return A List of ServiceInstance.
     */
    List<ServiceInstance> getInstances(String serviceId);

}
