/*
 * Exposes one shared executor named "PerformanceThreadPool", created once at class load by
 * ThreadPoolUtil with arguments 8 and 8.
 */
package com.zalmevel.framework.log.pool;

import com.zalmevel.common.threadPool.ThreadPoolUtil;

import java.util.concurrent.ExecutorService;

public class PerformanceThreadPool {
	public static ExecutorService monitorThreadPool = ThreadPoolUtil.getPool("PerformanceThreadPool", 8, 8);
}
