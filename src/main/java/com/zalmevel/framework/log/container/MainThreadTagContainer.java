/*
 * Per-thread flags and names that tag what kind of work the current thread is doing; each value is
 * separate per thread and stays null until some code sets it.
 */
package com.zalmevel.framework.log.container;

public class MainThreadTagContainer {

    //标记是否属于当前线程
    public static ThreadLocal<Boolean> isMainThread = new ThreadLocal<>();

    //是否是同一次http请求
    public static ThreadLocal<Boolean> shardingHttpLog = new ThreadLocal<>();

    //标记是否是MQ线程
    public static ThreadLocal<Boolean> isMQThread = new ThreadLocal<>();

    //标记job线程
    public static ThreadLocal<String> jobKeyThreadContext = new ThreadLocal<>();

    //动态数据源中切分出的db名称
    public static ThreadLocal<String> routeDataBase = new ThreadLocal<>();
}
