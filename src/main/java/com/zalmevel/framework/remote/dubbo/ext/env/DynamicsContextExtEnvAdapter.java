/*
 * Spring configuration bean whose two fields are injected from properties, supplying the retry
 * switch and count that DynamicsContextExtEnv reads through it; refresh scope re-creates the bean
 * on a context refresh so new values take effect.
 */
package com.zalmevel.framework.remote.dubbo.ext.env;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

//动态环境扩展适配器
//使用RefreshScope注解，提供环境变量的动态刷新
@RefreshScope
@Configuration(DynamicsContextExtEnvAdapter.BEAN_NAME)
public class DynamicsContextExtEnvAdapter {
    //注册bean名称
    public static final String BEAN_NAME = "frameworkDynamicsContextEnvAdapter";

    private static final String DUBBO_INVOCATION_IS_RETRY_KEY = "weaver.framework.dubbo.retry.isRetry";
    private static final String DUBBO_INVOCATION_RETRY_COUNT_KEY = "weaver.framework.dubbo.retry.count";

    /**
     * If the property is absent, retry stays off.
     */
    @Value("${" + DUBBO_INVOCATION_IS_RETRY_KEY + ":false}")
    private boolean isRpcRetryValue;

    /**
     * If the property is absent, the count defaults to 1, matching the holder's fallback.
     */
    @Value("${" + DUBBO_INVOCATION_RETRY_COUNT_KEY + ":1}")
    private int retryCountValue;

    public boolean isRpcRetry() {
        return isRpcRetryValue;
    }

    public int rpcRetryCount() {
        return retryCountValue;
    }
}
