/*
 * Implements a fixed-window counter limiter keyed by request path. isPass lazily creates one
 * Limiter per key under a global lock and then asks that Limiter to pass. Each Limiter starts with
 * accessCount permits, uses one per call and refills them when its window of duration seconds
 * ends. The duration and count given on the first call for a key stay fixed, and later calls with
 * other values reuse the existing Limiter.
 */
package com.zalmevel.framework.limit;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class AtomicLongLimiter {

    public static ConcurrentHashMap<String,Limiter> limiterMap = new ConcurrentHashMap<>();
    private final static ReentrantLock lock = new ReentrantLock();

    /**
     * 是否通行
     *
     */
    public static boolean isPass(String requestPath,long duration,long accessCount) {
        lock.lock();
        Limiter limiter = limiterMap.get(requestPath);
        try {
            if (null == limiter) {
                // Example: duration 1 and accessCount 5 let five calls through in each one-second
                // window, and the sixth returns false because the counter drops to -1.
                limiter = new Limiter(duration, TimeUnit.SECONDS, accessCount);
                limiterMap.put(requestPath, limiter);
            }
        } finally {
            lock.unlock();
        }

        return limiter.pass();
    }

   private static class Limiter{
       // 时间值
        private long duration;
        // 时间单位：秒
        private TimeUnit timeUnit;
        // 设置的计数值，请求次数
        private long accessCount;
        // 当前计数值
        private AtomicLong currentCount;
        // 开始时间
        private long initTime;
        // 结束时间
        private long deadTime;
        private final ReentrantLock lock = new ReentrantLock();

        public Limiter(long duration, TimeUnit timeUnit, long accessCount) {
            this.duration = duration;
            this.timeUnit = timeUnit;
            this.accessCount = accessCount;
            currentCount = new AtomicLong(this.accessCount);
            initTime = System.currentTimeMillis();
            deadTime = initTime + timeUnit.toMillis(duration);
        }

        public boolean pass() {
            lock.lock();
            try {
                // 过期了，重置时间和计数
                long currentTime = System.currentTimeMillis();
                // The refill runs under this Limiter's lock, but the decrement below does not.
                // Rejected calls keep pushing the counter further below zero until the next refill
                // sets it back to accessCount.
                if (currentTime - deadTime >= 0) {
                    // 重置时间和计数
                    currentCount.getAndSet(accessCount);
                    deadTime = currentTime + timeUnit.toMillis(duration);
                }
            } finally {
                lock.unlock();
            }
            // 通行，cas
            return currentCount.decrementAndGet() >= 0;
        }
   }
}
