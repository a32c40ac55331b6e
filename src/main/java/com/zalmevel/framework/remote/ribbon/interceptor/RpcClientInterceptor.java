/*
 * Client request interceptor that balances by interface name. It holds a load balancer and a
 * request factory and sends every intercepted call through the base-class flow with the INTERFACE
 * strategy.
 */
package com.zalmevel.framework.remote.ribbon.interceptor;

import com.zalmevel.framework.remote.ribbon.balancer.LoadBalancerReqClient;
import com.zalmevel.framework.remote.ribbon.balancer.LoadBalancerReqFactory;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * 客户端请求处理（接口名）
 *
 */
public class RpcClientInterceptor extends AbstractInterceptor implements ClientHttpRequestInterceptor {
	
	private static final Logger log = LoggerFactory.getLogger(RpcClientInterceptor.class);

	private LoadBalancerReqClient loadBalancer;
	private LoadBalancerReqFactory requestFactory;

	public RpcClientInterceptor(LoadBalancerReqClient loadBalancer, LoadBalancerReqFactory requestFactory) {
		this.loadBalancer = loadBalancer;
		this.requestFactory = requestFactory;
	}

	/**
	 * Builds the request factory from the same load balancer, so both wrap one client.
	 */
	public RpcClientInterceptor(LoadBalancerReqClient loadBalancer) {
		this(loadBalancer, new LoadBalancerReqFactory(loadBalancer));
	}
	
	/**
	 * The text form is the strategy name, INTERFACE.
	 */
	@Override
	public String toString() {
		return BalancerStrategy.INTERFACE.name();
	}

	@Override
	public ClientHttpResponse intercept(final HttpRequest request, final byte[] body,
			final ClientHttpRequestExecution execution) throws IOException {

		// Retry settings must already be in the request headers, or the base flow fails with
		// IllegalStateException before any attempt.
		return intercept(request, body, execution, loadBalancer, requestFactory, BalancerStrategy.INTERFACE);
	}

}
