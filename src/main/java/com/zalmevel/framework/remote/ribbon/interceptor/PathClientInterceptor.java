/*
 * Client request interceptor that balances by request path. It holds a load balancer and a request
 * factory and sends every intercepted call through the base-class flow with the PATH strategy.
 */
package com.zalmevel.framework.remote.ribbon.interceptor;

import com.zalmevel.framework.remote.ribbon.balancer.LoadBalancerReqClient;
import com.zalmevel.framework.remote.ribbon.balancer.LoadBalancerReqFactory;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * 客户端请求处理（URI）
 *
 */
public class PathClientInterceptor extends AbstractInterceptor implements ClientHttpRequestInterceptor {


	private LoadBalancerReqClient loadBalancer;
	private LoadBalancerReqFactory requestFactory;

	public PathClientInterceptor(LoadBalancerReqClient loadBalancer, LoadBalancerReqFactory requestFactory) {
		this.loadBalancer = loadBalancer;
		this.requestFactory = requestFactory;
	}

	/**
	 * Builds the request factory from the same load balancer, so both wrap one client.
	 */
	public PathClientInterceptor(LoadBalancerReqClient loadBalancer) {
		this(loadBalancer, new LoadBalancerReqFactory(loadBalancer));
	}
	
	/**
	 * The text form is the strategy name, PATH.
	 */
	@Override
	public String toString() {
		return BalancerStrategy.PATH.name();
	}

	@Override
	public ClientHttpResponse intercept(final HttpRequest request, final byte[] body,
			final ClientHttpRequestExecution execution) throws IOException {

		// Retry settings must already be in the request headers, or the base flow fails with
		// IllegalStateException before any attempt.
		return intercept(request, body, execution, loadBalancer, requestFactory, BalancerStrategy.PATH);
	}

}
