/*
 * Spring configuration bean that binds seven on/off switches from properties and returns them
 * through plain getters. Each default sits in its @Value expression. @RefreshScope places the bean
 * in Spring Cloud's refresh scope, so a refresh can rebind the values, and DynamicsContext queries
 * it on every call.
 */
package com.zalmevel.framework.remote.env;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@RefreshScope
@Configuration(DynamicsContextAdapter.BEAN_NAME)
public class DynamicsContextAdapter {

    /**
     * Fixed bean name, so the bean can be referred to by this constant.
     */
    public static final String BEAN_NAME = "framework_dynamicsContextAdapter";

    /*rest rpc服务调用打印参数开关*/
    private static final String REST_RPC_PRINTF_SERVICE_ENABLE = "weaver.framework.rest.rpc.log.enabled";

    /*rest 路由打印实例开关*/
    private static final String REST_INSTANCE_PRINTF_ENABLE = "weaver.framework.rest.instance.log.enabled";

    /**
     * 是否启用路由路径校验
     */
    private static final String REST_PATH_CHECK_ENABLED = "weaver.framework.rest.path.check.enabled";

    /**
     * 是否允许利用本地插件调用服务
     */
    private static final String REST_INVOCATION_ENABLED = "weaver.framework.rest.invocation.enabled";

    /**
     * 是否启用Jvm通信
     */
    private static final String REST_JVM_PATH_ENABLED = "weaver.framework.rest.inJvm.path.enabled";

    /**
     * 是否启用外部接口限流
     */
    private static final String EXTERNAL_REST_LIMIT_ENABLED = "weaver.framework.rest.external.enabled";

    /**
     * 事务是否激活中
     */
    private static final String IS_TRANSACTION_ACTIVE = "weaver.framework.invocation.transaction-active.enabled";

    /**
     * Each placeholder is the key followed by a default after the colon; for example, an absent
     * transaction-active key binds false.
     */
    @Value("${"+ IS_TRANSACTION_ACTIVE + ":false}")
    private Boolean isTransactionActive;
    @Value("${"+ REST_RPC_PRINTF_SERVICE_ENABLE + ":false}")
    private Boolean isRestRpcServiceLog;
    @Value("${"+ REST_INSTANCE_PRINTF_ENABLE + ":false}")
    private Boolean isRestInstanceLog;
    @Value("${"+ REST_PATH_CHECK_ENABLED + ":false}")
    private Boolean isCheckPath;
    /**
     * Invocation and, below, external limiting default to true; the other five default to false.
     */
    @Value("${"+ REST_INVOCATION_ENABLED + ":true}")
    private Boolean isInvocationEnabled;
    /**
     * Defaults to false here, while DynamicsContext reports true when no adapter is installed, so
     * the answer depends on whether the adapter has been set.
     */
    @Value("${"+ REST_JVM_PATH_ENABLED + ":false}")
    private Boolean isRestPathInJvmEnabled;
    @Value("${"+ EXTERNAL_REST_LIMIT_ENABLED + ":true}")
    private Boolean isExternalRestLimit;


    public Boolean isRestRpcServiceLogEnabled() {
        return isRestRpcServiceLog;
    }

    public Boolean isRestInstanceLogEnabled() {
        return isRestInstanceLog;
    }

    public Boolean isCheckPathEnabled() {
        return isCheckPath;
    }

    public Boolean isRestInvocationEnabled() {
        return isInvocationEnabled;
    }

    public Boolean isRestPathInJvm() {
        return isRestPathInJvmEnabled;
    }

    public Boolean isExternalRestLimitEnabled() {
        return isExternalRestLimit;
    }

    /**
     * Reports the configured property value; nothing here inspects a live transaction.
     */
    public Boolean isActualTransactionActive() {
        return isTransactionActive;
    }
}
