/*
 * Per-thread tags and strings for the current thread; these ThreadLocals have no initial value, so
 * get returns null until the same thread calls set.
 */
package com.zalmevel.framework.log4j2.container;

public class MainThreadTagContainer {
    public static ThreadLocal<Boolean> isMainThread = new ThreadLocal<>();
    /**
     * 分片 http log 以主线程为准
     */
    public static ThreadLocal<Boolean> shardingHttpLog = new ThreadLocal<>();

    public static ThreadLocal<Boolean> isMQThread = new ThreadLocal<>();

    public static ThreadLocal<String> jobKeyThreadContext = new ThreadLocal<>();
    public static ThreadLocal<String> routeDataBase = new ThreadLocal<>();
}
