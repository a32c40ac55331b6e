/*
 * Spring Retry policy that opens a BalancerRetryContext bound to the HTTP request. It hands both
 * the continue decision and the sorting of failures to a BalancerRetryHandler built from the retry
 * settings.
 */
package com.zalmevel.framework.remote.ribbon.retry;

import org.springframework.http.HttpRequest;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryPolicy;

public class BalancerRetryPolicy implements RetryPolicy {

	private HttpRequest request;

	private String serviceName;

	private BalancerRetryHandler balancerRetryHandler;

	public BalancerRetryPolicy(String serviceName, HttpRequest request, Integer maxRetry, Boolean timeOutRetry) {
		this.request = request;
		this.serviceName = serviceName;
		// Unboxes both settings, so a null maxRetry or timeOutRetry throws NullPointerException
		// here.
		this.balancerRetryHandler = new BalancerRetryHandler(maxRetry, timeOutRetry);

	}

	@Override
	public boolean canRetry(RetryContext context) {
		// The cast holds because open returns this context type.
		BalancerRetryContext lbContext = (BalancerRetryContext) context;
		return balancerRetryHandler.canRetry(lbContext);
	}

	@Override
	public RetryContext open(RetryContext parent) {
		return new BalancerRetryContext(parent, this.request);
	}

	@Override
	public void close(RetryContext context) {
	}

	@Override
	public void registerThrowable(RetryContext context, Throwable throwable) {

		BalancerRetryContext lbContext = (BalancerRetryContext) context;
		// The context records the failure first, so the handler judges the throwable against an
		// already updated context.
		lbContext.registerThrowable(throwable);
		balancerRetryHandler.registerThrowable(lbContext, throwable);
	}

}
