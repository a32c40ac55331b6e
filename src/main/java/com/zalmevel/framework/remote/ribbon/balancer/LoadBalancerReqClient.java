/*
 * Contract for running a LoadBalancerRequest on an instance chosen from the service id, REST
 * model, balancer strategy, request and body, or on an instance supplied by the caller.
 */
package com.zalmevel.framework.remote.ribbon.balancer;

import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;

import java.io.IOException;
import java.net.URI;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequest;
import org.springframework.http.HttpRequest;

public interface LoadBalancerReqClient extends ServiceInstanceChooser {

    <T> T execute(String serviceId, RestModel restModel, BalancerStrategy balancerStrategy, LoadBalancerRequest<T> request, final HttpRequest httpRequest, final byte[] body) throws IOException;

    <T> T execute(String serviceId, ServiceInstance serviceInstance, LoadBalancerRequest<T> request) throws IOException;

    /**
     * RestRequestWrapper calls this on every getURI to point the original URI at the instance.
     */
    URI reconstructURI(ServiceInstance instance, URI original);


}
