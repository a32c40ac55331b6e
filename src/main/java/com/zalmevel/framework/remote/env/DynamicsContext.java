/*
 * Static front for runtime switches: each query asks the adapter installed through
 * setDynamicsContextAdapter, or returns a fixed default while none is installed. Nothing is
 * cached, so every call reads the adapter's current value. With no adapter, invocation, in-JVM
 * path and external limiting report true; the log, path check and transaction switches report
 * false.
 */
package com.zalmevel.framework.remote.env;

/**
 * 动态线程变更不做缓存
 */
abstract class DynamicsContext {

    /**
     * Shared by every caller in the process; null until setDynamicsContextAdapter runs.
     */
    private static DynamicsContextAdapter dynamicsContextAdapter;

    /**
     * Replaces the adapter for all callers; passing null brings back the built-in defaults.
     */
    public static void setDynamicsContextAdapter(DynamicsContextAdapter dynamicsContextAdapter) {
        DynamicsContext.dynamicsContextAdapter = dynamicsContextAdapter;
    }

    /**
     * Rest远程调用 日志打印参数打印开关
     * @return false:开关关闭， 不打印日志参数，true:日志打印业务参数
     */
    public static Boolean isRestRpcServiceLogEnabled() {
        // The conditional has type boolean, so the adapter's Boolean is unboxed here; a null from
        // the adapter would throw NullPointerException rather than pass through.
        return null == dynamicsContextAdapter ? false : dynamicsContextAdapter.isRestRpcServiceLogEnabled();
    }

    /**
     * 路由日志打印服务实例开关
     * @return false: 不打印服务实例， true: 在日志打印中携带服务实例信息
     */
    public static Boolean isRestInstanceLogEnabled() {
        return null == dynamicsContextAdapter ? false : dynamicsContextAdapter.isRestInstanceLogEnabled();
    }

    /**
     * 是否允许调用远程服务方法
     *
     * @return true: 允许通过自定义插件调用本地服务； false: 不允许调用本地服务（暂时未支持）
     */
    public static Boolean isRestInvocationEnabled() {
        return null == dynamicsContextAdapter ? true : dynamicsContextAdapter.isRestInvocationEnabled();
    }

    /**
     * 是否启用路由注册路由校验服务
     * @return true: 启动校验服务； false: 不启用校验服务
     */
    public static Boolean isCheckPathEnabled() {
        return null == dynamicsContextAdapter ? false : dynamicsContextAdapter.isCheckPathEnabled();
    }


    /**
     * 是否启用Jvm通信
     * @return true: 支持使用
     */
    public static Boolean isRestPathInJvm() {
        return null == dynamicsContextAdapter ? true : dynamicsContextAdapter.isRestPathInJvm();
    }

    /**
     * 是否启用外部接口限流
     * @return true: 启用
     */
    public static Boolean isExternalRestLimitEnabled() {
        return null == dynamicsContextAdapter ? true : dynamicsContextAdapter.isExternalRestLimitEnabled();
    }

    /**
     * 实际事务是否激活
     * @return true: 启用
     */
    public static Boolean isActualTransactionActive() {
        return null == dynamicsContextAdapter ? false : dynamicsContextAdapter.isActualTransactionActive();
    }
}
