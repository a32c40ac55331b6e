/*
 * Supplies the circuit-break settings used by Dubbo smart load balancing. Each call reads
 * DynamicContextExtEnv again instead of caching the value.
 */
package com.zalmevel.framework.servicegovernance.sentinel.webmvc.config;

import com.zalmevel.framework.remote.dubbo.ext.env.DynamicContextExtEnv;

/**
 * 熔断（blow）规则：Dubbo 智能负载均衡的开关、熔断时间窗与清理间隔，取自 DynamicContextExtEnv 的动态配置
 * （weaver.framework.dubbo.smartloadbalance.*，配置刷新后即生效）
 */
public class SentinelRuleClient {

    /**
     * 是否开启熔断：weaver.framework.dubbo.smartloadbalance.enabled
     */
    public static boolean isBlowAvailable() {
        // The value is read on every call, so a refreshed setting applies immediately.
        return DynamicContextExtEnv.isDubboSmartLoadBalanceEnabled();
    }

    /**
     * 默认熔断时间窗（毫秒）：weaver.framework.dubbo.smartloadbalance.blow.threshold，默认 5000
     */
    public static long getDefaultBlowTimeWindow() {
        return DynamicContextExtEnv.getDubboSmartLoadBalanceBlowThreshold();
    }

    /**
     * 接口的熔断时间窗（毫秒）：没有按接口的配置，都取默认时间窗
     */
    public static long getBlowTimeWindow(String serviceInterface) {
        // The interface name does not affect the result.
        return getDefaultBlowTimeWindow();
    }

    /**
     * 清理过期熔断记录的间隔（毫秒）：默认时间窗的 weaver.framework.dubbo.smartloadbalance.timeout.cleaner.times 倍
     */
    public static long getDubboSmartLoadbalanceCleanerDelay() {
        // For example, a 5000 ms window with a times setting of 3 gives a 15000 ms delay.
        return getDefaultBlowTimeWindow() * DynamicContextExtEnv.getDubboSmartLoadBalanceTimeoutCleanerTimes();
    }
}
