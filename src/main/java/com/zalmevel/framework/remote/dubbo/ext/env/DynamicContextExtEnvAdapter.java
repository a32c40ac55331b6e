/*
 * Spring configuration bean, registered under BEAN_NAME, that binds framework properties to fields
 * through @Value with defaults and exposes them through plain getters. The defaults match the
 * fallbacks DynamicContextExtEnv uses when no adapter is set: false for the flags, 5000 and 20 for
 * the load-balance numbers, and an empty string for the server list. @RefreshScope lets Spring
 * rebuild the bean on a refresh event, so the property values are read again.
 */
package com.zalmevel.framework.remote.dubbo.ext.env;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * 对容器动态环境，外部的索引支持
 *
 */
@RefreshScope
@Configuration(DynamicContextExtEnvAdapter.BEAN_NAME)
public class DynamicContextExtEnvAdapter {
    public static final String BEAN_NAME = "frameworkDynamicsContextEnvAdapter";

    /**
     * Bound to the older retry property. DynamicContextExtEnv ORs it with
     * dubboTimeoutRetryEnabled, so setting either property turns retry on.
     */
    @Deprecated
    @Value("${weaver.framework.dubbo.retry.isRetry:false}")
    private boolean dubboTimeoutRetryEnabledOld;

    @Value("${weaver.framework.dubbo.timeoutretry.enabled:false}")
    private boolean dubboTimeoutRetryEnabled;

    @Value("${weaver.framework.dubbo.smartloadbalance.enabled:false}")
    private boolean dubboSmartLoadBalanceEnabled;

    /**
     * When the property is absent this is 5000, the same value DynamicContextExtEnv returns when
     * it has no adapter.
     */
    @Value("${weaver.framework.dubbo.smartloadbalance.blow.threshold:5000}")
    private long dubboSmartLoadBalanceBlowThreshold;

    @Value("${weaver.framework.dubbo.smartloadbalance.timeout.cleaner.times:20}")
    private long dubboSmartLoadBalanceTimeoutCleanerTimes;

    @Value("${weaver.framework.invocation.transaction-active.enabled:false}")
    private boolean isActualTransactionActive;

    /**
     * The empty default after the colon makes a missing property bind to an empty string instead
     * of failing to resolve.
     */
    @Value("${weaver.publishkit.servers:}")
    private String publishkitServers;

    /**
     * Read through DynamicContextExtEnv by SwitchLocalRemoteProviderFilter to decide whether injvm
     * calls run directly on the Spring bean.
     */
    @Value("${weaver.framework.auto-localremote.enabled:false}")
    private boolean isLocalRemoteEnabled;

    @Value("${weaver.framework.isPrintTimeStatistics:false}")
    private boolean isPrintTimeStatistics;

    @Deprecated
    public boolean isDubboTimeoutRetryEnabledOld() {
        return dubboTimeoutRetryEnabledOld;
    }

    public boolean isDubboTimeoutRetryEnabled() {
        return dubboTimeoutRetryEnabled;
    }

    public boolean isDubboSmartLoadBalanceEnabled() {
        return dubboSmartLoadBalanceEnabled;
    }

    public long getDubboSmartLoadBalanceBlowThreshold() {
        return dubboSmartLoadBalanceBlowThreshold;
    }

    public long getDubboSmartLoadBalanceTimeoutCleanerTimes() {
        return dubboSmartLoadBalanceTimeoutCleanerTimes;
    }

    public boolean isActualTransactionActive() {
        return isActualTransactionActive;
    }

    public String getPublishkitServers() {
        return publishkitServers;
    }

    /**
     * 是否启用rpc本地化功能
     */
    public boolean isLocalRemoteEnabled() {
        return isLocalRemoteEnabled;
    }

    public boolean isPrintTimeStatistics() {
        return isPrintTimeStatistics;
    }
}
