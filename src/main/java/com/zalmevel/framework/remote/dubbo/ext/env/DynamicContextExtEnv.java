/*
 * Static facade over a DynamicContextExtEnvAdapter. setDynamicsContextExtEnvAdapter stores the
 * adapter in a static field, and each static getter reads the matching setting from it. While the
 * adapter is null, every boolean flag reads false, the two load-balance numbers fall back to 5000
 * and 20, and the server list is an empty string.
 */
package com.zalmevel.framework.remote.dubbo.ext.env;

public class DynamicContextExtEnv {
    /**
     * Shared by every static getter. Null means each getter returns its built-in default.
     */
    private static DynamicContextExtEnvAdapter dynamicsContextExtEnvAdapter;

    public static void setDynamicsContextExtEnvAdapter(DynamicContextExtEnvAdapter dynamicsContextExtEnvAdapter) {
        DynamicContextExtEnv.dynamicsContextExtEnvAdapter = dynamicsContextExtEnvAdapter;
    }

    public static boolean isDubboTimeoutRetryEnabled() {
        // Timeout retry counts as enabled when either the deprecated flag or the current flag is
        // true.
        return null != dynamicsContextExtEnvAdapter && (dynamicsContextExtEnvAdapter.isDubboTimeoutRetryEnabledOld() || dynamicsContextExtEnvAdapter.isDubboTimeoutRetryEnabled());
    }

    public static long getDubboSmartLoadBalanceBlowThreshold() {
        // The fallback of 5000 equals the adapter's own property default, so the value is the same
        // whether or not an adapter is set.
        return null != dynamicsContextExtEnvAdapter ? dynamicsContextExtEnvAdapter.getDubboSmartLoadBalanceBlowThreshold() : 5000L;
    }

    public static long getDubboSmartLoadBalanceTimeoutCleanerTimes() {
        return null != dynamicsContextExtEnvAdapter ? dynamicsContextExtEnvAdapter.getDubboSmartLoadBalanceTimeoutCleanerTimes() : 20L;
    }

    public static boolean isDubboSmartLoadBalanceEnabled() {
        return null != dynamicsContextExtEnvAdapter && dynamicsContextExtEnvAdapter.isDubboSmartLoadBalanceEnabled();
    }

    public static Boolean isActualTransactionActive() {
        // The boxed Boolean is built from a primitive expression, so it is never null.
        return null != dynamicsContextExtEnvAdapter && dynamicsContextExtEnvAdapter.isActualTransactionActive();
    }

    public static String getPublishkitServers() {
        return null != dynamicsContextExtEnvAdapter ? dynamicsContextExtEnvAdapter.getPublishkitServers() : "";
    }

    /**
     * 是否启用rpc本地化功能
     */
    public static boolean isLocalRemoteEnabled() {
        return null != dynamicsContextExtEnvAdapter && dynamicsContextExtEnvAdapter.isLocalRemoteEnabled();
    }

    public static boolean isPrintTimeStatistics(){
       return null != dynamicsContextExtEnvAdapter && dynamicsContextExtEnvAdapter.isPrintTimeStatistics();
    }
}
