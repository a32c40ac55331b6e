/*
 * Sorts registry service names into kinds by their prefix. The static checks look for "providers:"
 * or "consumers:" ignoring case, and match applies them for each constant.
 */
package com.zalmevel.framework.registrycenter.sdk.client;

import org.apache.commons.lang3.StringUtils;

/**
 * 注册中心中服务的类别：普通服务（按应用名登记的实例）、Dubbo 接口的提供者与消费者。
 * 按接口登记的 Dubbo 服务名以类别开头，形如 providers:com.foo.BarService:1.0.0:group（注册中心返回的名字可能是大写）。
 */
public enum ServiceType {

    /**
     * 全部
     */
    ALL,

    /**
     * 普通服务
     */
    SERVICE,

    /**
     * Dubbo 接口的提供者
     */
    PROVIDER,

    /**
     * Dubbo 接口的消费者
     */
    CONSUMER;

    private static final String PROVIDER_PREFIX = "providers:";

    private static final String CONSUMER_PREFIX = "consumers:";

    /**
     * A null serviceId is neither provider nor consumer, so SERVICE matches it.
     */
    public static boolean isProvider(String serviceId) {
        return StringUtils.startsWithIgnoreCase(serviceId, PROVIDER_PREFIX);
    }

    public static boolean isConsumer(String serviceId) {
        return StringUtils.startsWithIgnoreCase(serviceId, CONSUMER_PREFIX);
    }

    /**
     * 服务名是否属于本类别
     */
    public boolean match(String serviceId) {
        // Example: "CONSUMERS:com.foo.Bar" matches CONSUMER and ALL but not SERVICE or PROVIDER.
        // ALL falls to the default branch and matches any name.
        switch (this) {
            case PROVIDER:
                return isProvider(serviceId);
            case CONSUMER:
                return isConsumer(serviceId);
            case SERVICE:
                return !isProvider(serviceId) && !isConsumer(serviceId);
            default:
                return true;
        }
    }
}
