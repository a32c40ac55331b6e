/*
 * Static holder that lets code outside the Spring context read the Dubbo consumer retry settings,
 * delegating to an adapter registered through the setter.
 */
package com.zalmevel.framework.remote.dubbo.ext.env;

//动态环境信息适配器
public class DynamicsContextExtEnv {
    /**
     * Shared by every caller and null until the setter runs, so before registration the getters
     * fall back to false and 1.
     */
    private static DynamicsContextExtEnvAdapter dynamicsContextExtEnvAdapter;

    public static void setDynamicsContextExtEnvAdapter(DynamicsContextExtEnvAdapter dynamicsContextExtEnvAdapter) {
        DynamicsContextExtEnv.dynamicsContextExtEnvAdapter = dynamicsContextExtEnvAdapter;
    }

    //动态配置 是否进行dubbo消费端重试
    //true-允许 false-不允许
    public static boolean isRpcRetry() {
        return (null != dynamicsContextExtEnvAdapter)
                ? dynamicsContextExtEnvAdapter.isRpcRetry() : false;
    }

    //动态配置 重试次数
    public static int rpcRetryCount() {
        return (null != dynamicsContextExtEnvAdapter)
                ? dynamicsContextExtEnvAdapter.rpcRetryCount() : 1;
    }
}
