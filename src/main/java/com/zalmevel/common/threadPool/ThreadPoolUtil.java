/*
 * Creates executors whose daemon threads do not keep the JVM alive.
 */
package com.zalmevel.common.threadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolUtil {

    /**
     * A pool of daemon threads named name-1, name-2, ...; tasks past maxSize wait in the queue.
     */
    public static ExecutorService getPool(String name, int coreSize, int maxSize) {
        AtomicInteger index = new AtomicInteger();
        // Core and maximum size are both maxSize and the LinkedBlockingQueue is unbounded, so at
        // most maxSize threads start and further tasks queue instead of being rejected.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(maxSize, maxSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, name + "-" + index.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        // Lets even core threads exit after 60 seconds idle, so an unused pool shrinks to zero
        // threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
