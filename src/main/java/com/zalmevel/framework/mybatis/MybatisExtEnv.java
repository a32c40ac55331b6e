/*
 * Keeps one process-wide adapter in a static field and answers every setting through it, so
 * callers need no Spring context; until the adapter is set, each getter returns a fixed fallback
 * instead.
 */
package com.zalmevel.framework.mybatis;

/**
 * 环境上下文对象。
 *
 */
@SuppressWarnings("all")
abstract class MybatisExtEnv {

    /**
     * Null until setMybatisExtEnvAdapter is called; any later call replaces it for all callers.
     */
    private static MybatisExtEnvAdapter mybatisExtEnvAdapter;

    /**
     * 设置上下文对象。
     *
     * @param mybatisExtEnvAdapter 上下文对象。
     */
    public static void setMybatisExtEnvAdapter(MybatisExtEnvAdapter mybatisExtEnvAdapter) {
        MybatisExtEnv.mybatisExtEnvAdapter = mybatisExtEnvAdapter;
    }

    /**
     * 查询是否启用动态加载mapper。
     *
     * @return 当启用了动态加载时为true。
     */
    public static Boolean isDynamicsLoadMapperEnabled() {
        return null == mybatisExtEnvAdapter ? false : mybatisExtEnvAdapter.isDynamicsLoadMapperEnabled();
    }

    public static String getLikeFileName() {
        return null == mybatisExtEnvAdapter ? "" : mybatisExtEnvAdapter.getLikeFileName();
    }

    public static String getLoadFixedPath() {
        return null == mybatisExtEnvAdapter ? "" : mybatisExtEnvAdapter.getLoadFixedPath();
    }

    public static long getRefreshTime(){
        // Without an adapter the refresh time falls back to 10000, not the adapter's own 20000
        // default.
        return null == mybatisExtEnvAdapter ? 10000 : mybatisExtEnvAdapter.getRefreshTime();
    }

    public static Boolean isRestAllLoadEnabled(){
        return null == mybatisExtEnvAdapter ? false : mybatisExtEnvAdapter.isRestAllLoadEnabled();
    }
}
