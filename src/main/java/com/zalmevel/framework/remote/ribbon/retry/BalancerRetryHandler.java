/*
 * Decides whether one request's retry loop may go on. A count limit caps the attempts, and each
 * failure is sorted by exception type. Connection failures stay retryable, socket timeouts stay
 * retryable only when the timeout switch is on, and any other failure marks the context exhausted
 * so the loop stops.
 */
package com.zalmevel.framework.remote.ribbon.retry;

import com.google.common.collect.Lists;
import com.zalmevel.framework.remote.utils.RestUtils;

import io.netty.channel.ConnectTimeoutException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;

public class BalancerRetryHandler {

	/**
	 * These failures count as retryable whatever the timeout switch says.
	 */
	private List<Class<? extends Throwable>> socketException = Lists
			.newArrayList(ConnectTimeoutException.class, ConnectException.class);

	private List<Class<? extends Throwable>> socketTimeOutException = Lists
			.newArrayList(SocketTimeoutException.class);

	/**
	 * retry max times
	 */
	private final int maxRetry;
	/**
	 * timeout retry switch
	 */
	private final boolean isTimeOutRetry;


	public BalancerRetryHandler(int maxRetry, boolean isTimeOutRetry) {
		this.maxRetry = maxRetry;
		this.isTimeOutRetry = isTimeOutRetry;
	}

	/**
	 * Example: a SocketTimeoutException with the switch off is neither a retryable timeout nor a
	 * connection failure, so the context becomes exhausted-only.
	 */
	public void registerThrowable(BalancerRetryContext retryContext, Throwable e) {
		boolean checkTimeOut = isSocketTimeoutException(e) && isTimeOutRetry();
		boolean checkConnection = isConnectionException(e);
		if (!(checkTimeOut || checkConnection)) {
			retryContext.setExhaustedOnly();
		}
	}

	/**
	 * The comparison is strict: with maxRetry 3 the loop may go on while the context's count is 0,
	 * 1 or 2.
	 */
	public boolean canRetry(BalancerRetryContext retryContext) {
		return retryContext.getRetryCount() < getMaxRetry();
	}

	private int getMaxRetry() {
		return maxRetry;
	}

	private boolean isTimeOutRetry() {
		return isTimeOutRetry;
	}

	private boolean isConnectionException(Throwable e) {
		return RestUtils.isPresentAsCause(e, socketException);
	}

	private boolean isSocketTimeoutException(Throwable e) {
		return RestUtils.isPresentAsCause(e, socketTimeOutException);
	}

}
