/*
 * Contract for choosing one service instance for a call, for listing the candidates a balancer
 * strategy finds for a key, and for describing the local host as a service instance.
 */
package com.zalmevel.framework.remote.ribbon.balancer;

import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpRequest;

public interface ILoadBalancerProvide {

    ServiceInstance chooseServer(String serviceId, RestModel restModel, BalancerStrategy balancerStrategy, final HttpRequest httpRequest, final byte[] body);

    List<ServiceInstance> getServiceInstances(String key, BalancerStrategy balancerStrategy);

    ServiceInstance getLocalHost();

}
