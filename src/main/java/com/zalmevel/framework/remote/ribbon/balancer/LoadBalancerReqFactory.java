/*
 * Produces the per-attempt request that the load-balancing client runs once it has picked an
 * instance. The attempt re-executes the same interceptor chain with a wrapper that points the
 * request at that instance.
 */
package com.zalmevel.framework.remote.ribbon.balancer;

import com.zalmevel.framework.remote.ribbon.RestRequestWrapper;

import org.springframework.cloud.client.loadbalancer.LoadBalancerRequest;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpResponse;

/**
 * 为每次尝试创建负载均衡请求: 请求地址改写为选中的服务实例后继续执行
 */
public class LoadBalancerReqFactory {

    private final LoadBalancerReqClient loadBalancer;

    public LoadBalancerReqFactory(LoadBalancerReqClient loadBalancer) {
        this.loadBalancer = loadBalancer;
    }

    public LoadBalancerRequest<ClientHttpResponse> createRequest(final HttpRequest request, final byte[] body,
                                                                 final ClientHttpRequestExecution execution) {
        // The same body bytes are sent on every attempt. The wrapper takes the load balancer so
        // that the request URI can be rebuilt for the chosen instance.
        return instance -> execution.execute(new RestRequestWrapper(request, instance, loadBalancer), body);
    }
}
