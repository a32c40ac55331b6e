/*
 * Adapts DefaultServiceDiscovery to the CustomDiscoveryClient interface by delegating lookups to
 * it.
 */
package com.zalmevel.framework.remote.ribbon.discovery;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;

public class DefaultCustomDiscoveryClient implements CustomDiscoveryClient {

    private DefaultServiceDiscovery defaultServiceDiscovery;

    public DefaultCustomDiscoveryClient(DefaultServiceDiscovery defaultServiceDiscovery) {
        this.defaultServiceDiscovery = defaultServiceDiscovery;
    }

    @Override
    public List<ServiceInstance> getInstances(String serviceId) {
        try {
            return defaultServiceDiscovery.getInstances(serviceId);
        } catch (Exception e) {
            // Any failure of the lookup, checked or not, is rethrown as a RuntimeException
            // carrying the serviceId and the original cause.
            throw new RuntimeException("Can not get hosts from DefaultCustomDiscovery. "
                    + "serviceId: " + serviceId, e);
        }
    }
}
