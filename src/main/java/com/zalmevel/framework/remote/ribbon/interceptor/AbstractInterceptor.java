/*
 * Provides the shared request path for the load-balancing interceptors. It takes the service name
 * from between two markers in the request URI. It reads two retry settings from internal headers
 * and strips those headers from the request. It then builds a RetryTemplate whose policy uses
 * those settings to decide whether to try again. Each attempt passes the request to the load
 * balancer with the strategy the subclass supplies, and a new balanced request is built through
 * the factory every time.
 */
package com.zalmevel.framework.remote.ribbon.interceptor;

import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.ribbon.balancer.LoadBalancerReqClient;
import com.zalmevel.framework.remote.ribbon.balancer.LoadBalancerReqFactory;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;
import com.zalmevel.framework.remote.ribbon.retry.BalancerRetryPolicy;
import com.zalmevel.framework.remote.utils.RestUtils;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public abstract class AbstractInterceptor {

	/**
	 * Fails with IllegalStateException naming the URI when either retry header was absent, before
	 * any parsing is attempted.
	 */
	protected void validInnerParams(Object maxRetry, Object timeOutRetry, URI originalUri) {
		Assert.state(null != maxRetry, "Request headers does not contain a valid maxRetry: " + originalUri);
		Assert.state(null != timeOutRetry, "Request headers does not contain a valid timeOutRetry: " + originalUri);
	}

	protected void removeInnerParams(HttpHeaders headers) {
		headers.remove("inner-rest-maxRetry");
		headers.remove("inner-rest-timeOutRetry");
	}

	/**
	 * Keeps only the first value of each retry header, then removes both headers so they are not
	 * sent on. This changes the request's own headers, so a second call on the same request
	 * returns an empty map.
	 */
	protected Map<String, String> getInnerParams(HttpHeaders headers) {
		Map<String, String> innerParams = new HashMap<>(2);

		if (!CollectionUtils.isEmpty(headers.get("inner-rest-maxRetry"))) {
			innerParams.put("inner-rest-maxRetry", headers.getFirst("inner-rest-maxRetry"));
		}
		if (!CollectionUtils.isEmpty(headers.get("inner-rest-timeOutRetry"))) {
			innerParams.put("inner-rest-timeOutRetry", headers.getFirst("inner-rest-timeOutRetry"));
		}

		removeInnerParams(headers);
		return innerParams;
	}

	protected RetryTemplate createRetryTemplate(String serviceName, HttpRequest request, Integer maxRetry,
			Boolean timeOutRetry) {
		RetryTemplate retryTemplate = new RetryTemplate();
		// When retries run out, the last attempt's exception is rethrown as is rather than
		// wrapped.
		retryTemplate.setThrowLastExceptionOnExhausted(true);
		retryTemplate.setRetryPolicy(new BalancerRetryPolicy(serviceName, request, maxRetry, timeOutRetry));
		return retryTemplate;
	}

	protected ClientHttpResponse intercept(final HttpRequest request, final byte[] body,
			final ClientHttpRequestExecution execution, LoadBalancerReqClient loadBalancer, LoadBalancerReqFactory requestFactory, BalancerStrategy balancerStrategy)
			throws IOException {
		final URI originalUri = request.getURI();
		// The result is null when either marker is missing from the URI string, and the assertion
		// below rejects that case.
		final String serviceName = StringUtils.substringBetween(originalUri.toString(),
				"WEAVER-SUB-PREFIX-START-", "-WEAVER-SUB-PREFIX-END");
		Assert.state(serviceName != null, "Request URI does not contain a valid hostname: " + originalUri);

		Map<String, String> innerParams = getInnerParams(request.getHeaders());
		validInnerParams(innerParams.get("inner-rest-maxRetry"), innerParams.get("inner-rest-timeOutRetry"),
				originalUri);

		// A non-numeric maxRetry throws NumberFormatException here. Any timeOutRetry value other
		// than true (ignoring case) counts as false.
		RetryTemplate retryTemplate = createRetryTemplate(serviceName, request,
				Integer.parseInt(innerParams.get("inner-rest-maxRetry")),
				Boolean.parseBoolean(innerParams.get("inner-rest-timeOutRetry")));

		// The lambda runs once per attempt, so the service name is split into its left key and
		// rest model again, and a fresh request is created from the factory on every try.
		return retryTemplate.execute(context -> {
			return loadBalancer.execute(RestUtils.resolveRestUrlLeftKey(serviceName),
					RestModel.resolve(RestUtils.resolveRestUrlRightKey(serviceName)),balancerStrategy, requestFactory.createRequest(request, body, execution), request, body);
		});
	}

}
