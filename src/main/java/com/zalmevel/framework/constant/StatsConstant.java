package com.zalmevel.framework.constant;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用启动统计：开始/结束时间、是否启动成功，以及启动失败时打印的环境信息缓存
 */
public class StatsConstant {

    /**
     * JVM start time, in epoch milliseconds.
     */
    public static long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();

    /**
     * Set when startup reaches the ready stage, or on shutdown when it never did.
     */
    public static volatile long finishTime;

    public static volatile boolean success;

    /**
     * "sys": system properties, "env": system environment, both as JSON.
     */
    public static final Map<String, String> ENV_CACHE = new ConcurrentHashMap<>();
}
