/*
 * Applies the HTTP throttling scheme to Dubbo calls, with its own static count and start-time maps
 * per URI. Callers pair each put with its remove, and empty entries are deleted. isLimit returns
 * true only when several conditions all hold: limiting is enabled, no memory warning is set, the
 * in-flight count exceeds dubboCount, pool connections exceed connCount, and isOverTime judges the
 * sampled calls slow. Only countmap and cacheMap are read or written here.
 */
package com.zalmevel.framework.limit;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LimitDubboCurrentService {

    private static Logger log = LoggerFactory.getLogger(LimitCurrentFilter.class);

    /**
     * 记录请求的url及请求数量
     */
    public static ConcurrentHashMap<String, AtomicInteger> countmap = new ConcurrentHashMap<>();
    /**
     * 记录请求的url及时间  uri:(uritime,start)
     */
    public static ConcurrentHashMap<String, ConcurrentSkipListMap<String, Long>> cacheMap = new ConcurrentHashMap<>();

    /**
     * 记录请求的url及请求数量
     */
    public static ConcurrentHashMap<String, AtomicInteger> individualCountMap = new ConcurrentHashMap<>();
    /**
     * 记录请求的url及时间
     */
    public static ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> individualCacheMap = new ConcurrentHashMap<>();

    @Autowired
    private WeaverLimitFilterConfig limitFilterConfig;
    @Autowired(required = false)
    private DruidDataSource druidDataSource;

    public Object getCountMap() {
        return countmap;
    }

    public boolean isLimit(String uri) {
        return executeLimit(uri);
    }

    private boolean executeLimit(String uri) {
        // Unlike the HTTP service, this path checks the enable switch itself.
        if (!limitFilterConfig.isEnable()) {
            return false;
        }
        if (MemMonitor.gcMemWarnFlag) {
            return false;
        }
        AtomicInteger value = countmap.get(uri);
        if (value != null) {
            int activeconnCount = 0;
            // The in-flight count is measured against dubboCount, but the slowness test below
            // still samples by httpCount.
            if (value.intValue() > limitFilterConfig.getDubboCount()) {
                // A connCount of 0 makes the test below fail (0 > 0), so nothing is throttled. A
                // negative value always passes without querying the pool. Without a pool the
                // active count stays 0.
                if (limitFilterConfig.getConnCount() > 0 && druidDataSource != null) {
                    activeconnCount = druidDataSource.getActiveCount();
                }
                if (activeconnCount > limitFilterConfig.getConnCount() && isOverTime(uri)) {
                    log.info("LimitDubboCurrentService 监测到系统压力增大，慢请求累计过多，开始限流 uri = {} DruidDataSource activeCount = {}", uri, activeconnCount);
                    return true;
                }
            }
        }
        return false;
    }

    public void putRequestCount(String uri) {

        // compute creates the counter or increments it under the per-key lock.
        countmap.compute(uri, (k, value) -> {
            if (value == null) {
                return new AtomicInteger(1);
            }
            value.incrementAndGet();
            return value;
        });
    }

    public void removeRequestCount(String uri) {

        // A missing key is left alone rather than recreated.
        AtomicInteger value = countmap.get(uri);
        if (value == null) {
            return;
        }
        //计数归零时移除，避免map中对象过多
        countmap.computeIfPresent(uri, (k, v) -> v.decrementAndGet() == 0 ? null : v);
    }

    /**
     * 判断慢请求,该方法由executeLimit方法调用
     */
    private boolean isOverTime(String uri) {
        ConcurrentSkipListMap<String, Long> timeMap = cacheMap.get(uri);
        // Requires at least httpCount start times. The first httpCount entries in key order are
        // then sampled, and the result is true only if their average elapsed time exceeds
        // nanoOvertime and more than half of them exceed it individually.
        if (timeMap != null && timeMap.size() >= limitFilterConfig.getHttpCount()) {
            int overTimeCount = 0;
            long overTimeTotal = 0;
            int loopCount = 0;
            for (Long m : timeMap.values()) {
                loopCount++;
                long overTime = System.nanoTime() - m;
                overTimeTotal += overTime;
                if (overTime > limitFilterConfig.getNanoOvertime()) {
                    overTimeCount++;
                }
                if (loopCount >= limitFilterConfig.getHttpCount()) {
                    break;
                }
            }

            // The divisor equals the number of values summed, because the loop stops at httpCount
            // and size is at least that.
            long averageOverTime = overTimeTotal / limitFilterConfig.getHttpCount();
            boolean averageOverTimeIsOver = averageOverTime > limitFilterConfig.getNanoOvertime();
            boolean overTimeCountIsOver = overTimeCount > limitFilterConfig.getHttpCount() / 2;

            if (averageOverTimeIsOver && overTimeCountIsOver) {
                return true;
            }
        }

        return false;
    }

    /**
     * uritime must be unique per call, because a repeated key overwrites the earlier start time.
     */
    public void putRequestBean(String uri, String uritime, long time) {
        cacheMap.compute(uri, (k, timeMap) -> {
            if (timeMap == null) {
                timeMap = new ConcurrentSkipListMap<>();
            }
            timeMap.put(uritime, time);
            return timeMap;
        });
    }

    public void removeRequestBean(String uri, String uritime) {
        ConcurrentSkipListMap<String, Long> timeMap = cacheMap.get(uri);
        if (timeMap == null) {
            return;
        }
        // The URI is dropped only if its map is still empty when computeIfPresent runs.
        timeMap.remove(uritime);
        //为空时移除，避免map中对象过多
        cacheMap.computeIfPresent(uri, (k, m) -> m.isEmpty() ? null : m);
    }
}
