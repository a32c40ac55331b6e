/*
 * Deprecated set of three retry conditions, each named after the failure that allows a retry.
 */
package com.zalmevel.framework.remote.enums;

/**
 * 重试策略
 */
@Deprecated
public enum RetryRule {

    /**
     * 发生超时才重试
     */
    TIME_OUT,

    /**
     * 遇到网关WAF限流后进行重试
     */
    ZIP,

    /**
     * 发生连接异常进行重试
     */
    CONNECT_EXCEPTION,
    ;



}
