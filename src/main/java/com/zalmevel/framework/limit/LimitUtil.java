/*
 * Holds static state shared by the limit classes. This covers the host IPv4 address, resolved at
 * class load, and the per-key time of the last notice. It also covers a small daemon pool for
 * asynchronous sends and a cache used by two rate helpers. isGo keeps a newest-first list of pass
 * times per id as a sliding-window log. getCurrentQps keeps a set of nanoTime stamps per id and
 * counts those from the last second.
 */
package com.zalmevel.framework.limit;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class LimitUtil {

    /**
     * 记录每个通知标识上次发送限流通知的时间
     */
    public static final Map<String, Long> noticeUidMap = new ConcurrentHashMap<>();

    public static String ip;

    // 异步发送限流通知
    public static final ExecutorService executor;

    static {
        try {
            ip = Inet4Address.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // A failure here aborts class initialization, so every later use of LimitUtil fails.
            throw new RuntimeException(e);
        }
        // With zero core threads, the first task starts one worker. Further tasks queue until 10
        // are waiting, and only then do extra threads start, up to 3. When all of these are full,
        // tasks are silently discarded. Idle threads exit at once, and the daemon threads do not
        // keep the JVM alive.
        executor = new ThreadPoolExecutor(
                // 线程数
                0,
                2 + 1,
                // 空闲线程存活时间
                0L,
                TimeUnit.MILLISECONDS,
                // 队列
                new LinkedBlockingQueue<Runnable>(10),
                // 线程工厂
                new BasicThreadFactory.Builder().namingPattern("weaver-framework-limit-pool-%d").daemon(true).build(),
                // 拒绝策略
                new ThreadPoolExecutor.DiscardPolicy()
        );

    }

    private LimitUtil() {

    }

    /**
     * 记录单位时间内的调用记录
     */
    static Cache<String, Object> MAP = null;

    /**
     * 是否可以响应调用，时间窗口内最多通过 count 次
     *
     * @param count
     * @param timeWindow 以毫秒为单位
     * @return
     */
    public synchronized static boolean isGo(String listId, int count, long timeWindow) {
        if (count <= 0) {
            return false;
        }
        if (null == MAP) {
            return false;
        }
        long nowTime = System.currentTimeMillis();
        List<Long> list = (List<Long>) MAP.getIfPresent(listId);
        if (null == list) {
            list = new LinkedList<>();
            MAP.put(listId, list);
        }
        if (list.size() < count) {
            list.add(0, nowTime);
            return true;
        }
        Long farTime = list.get(count - 1);

        if (nowTime - farTime <= timeWindow) {
            return false;
        } else {
            // 当满足可调用后，删除队伍尾部元素
            list.remove(count - 1);
            list.add(0, nowTime);
            return true;
        }
    }


    /**
     * Entries expire a given time after their last read or write. Once the cache reaches
     * maximumSize, entries are evicted.
     */
    public static Cache newExpireAfterAccess(long duration, TimeUnit timeUnit, Long maximumSize) {
        return Caffeine.newBuilder()
                .maximumSize(maximumSize)
                .expireAfterAccess(duration, timeUnit)
                .recordStats()
                .build();
    }

    public static long getCurrentQps(String currentLimitId) {
        if (null == currentLimitId) {
            return -1;
        }
        if (null == MAP) {
            return -1;
        }
        // The cached value is cast to a set here but to a list in isGo, so the same id must never
        // be used by both methods.
        ConcurrentSkipListSet<Long> skipListSet = (ConcurrentSkipListSet<Long>) MAP.get(currentLimitId,
                k -> new ConcurrentSkipListSet<Long>());
        skipListSet.add(System.nanoTime());
        // 只保留最近一秒内的记录
        skipListSet.removeIf(item -> item < System.nanoTime() - 1000 * 1000 * 1000);
        return skipListSet.size();

    }


}
