/*
 * Wraps an outgoing HTTP request so that its URI points at a chosen service instance. Every getURI
 * call asks the load-balancer client to rebuild the address from the wrapped request's current
 * URI, so the result is never cached.
 */
package com.zalmevel.framework.remote.ribbon;

import com.zalmevel.framework.remote.ribbon.balancer.LoadBalancerReqClient;

import java.net.URI;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.support.HttpRequestWrapper;

public class RestRequestWrapper extends HttpRequestWrapper {
    private final ServiceInstance instance;
    private final LoadBalancerReqClient loadBalancerClient;

    public RestRequestWrapper(HttpRequest request, ServiceInstance instance,
                              LoadBalancerReqClient loadBalancerClient) {
        super(request);
        this.loadBalancerClient = loadBalancerClient;
        this.instance = instance;
    }

    @Override
    public URI getURI() {
        return this.loadBalancerClient.reconstructURI(this.instance, getRequest().getURI());
    }

}
