/*
 * Retry context that links to a parent context and carries the retry state that Spring Retry
 * keeps.
 */
package com.zalmevel.framework.remote.ribbon.retry;

import org.springframework.http.HttpRequest;
import org.springframework.retry.RetryContext;
import org.springframework.retry.context.RetryContextSupport;

/**
 * 负载均衡重试上下文: 记录重试次数与最后一次异常
 */
public class BalancerRetryContext extends RetryContextSupport {

    /**
     * The request is accepted but not stored. Only the parent is passed on.
     */
    public BalancerRetryContext(RetryContext parent, HttpRequest request) {
        super(parent);
    }
}
