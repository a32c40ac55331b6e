/*
 * Decides whether HTTP requests to a URI should be throttled, using in-flight counts and start
 * times kept in static maps. Callers pair putRequestCount/putRequestBean with the matching remove
 * calls, and a URI's entry is dropped when its count reaches zero or its time map empties. isLimit
 * throttles only if three tests pass: the URI's in-flight count exceeds httpCount, the Druid
 * pool's active connections exceed connCount, and isOverTime finds the sampled requests slow.
 * isIndividualLimit applies the same slowness test to the separate individual map with its own
 * thresholds.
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
public class LimitCurrentService {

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
     * 记录请求单个接口的时间  uri:(uritime,start)
     */
    public static ConcurrentHashMap<String, ConcurrentSkipListMap<String, Long>> individualCacheMap = new ConcurrentHashMap<>();

    @Autowired
    private WeaverLimitFilterConfig limitFilterConfig;
    @Autowired(required = false)
    private DruidDataSource druidDataSource;

    public Object getCountMap() {
        return countmap;
    }

    public Object getCacheMap() {
        return cacheMap;
    }

    public boolean isLimit(String uri) {
        return executeLimit(uri);
    }

    private boolean executeLimit(String uri) {
        // While the memory warning flag is set, no request is throttled.
        if (MemMonitor.gcMemWarnFlag) {
            return false;
        }
        AtomicInteger value = countmap.get(uri);
        if (value != null) {
            int activeconnCount = 0;
            // The comparison is strict, so with httpCount 50 at least 51 requests must be in
            // flight.
            if (value.intValue() > limitFilterConfig.getHttpCount()) {
                // With a connCount of 0 the connection test fails (0 > 0), so nothing is
                // throttled. With a negative value it always passes without querying the pool.
                // Without a pool the active count stays 0.
                if (limitFilterConfig.getConnCount() > 0 && druidDataSource != null) {
                    activeconnCount = druidDataSource.getActiveCount();
                }
                if (activeconnCount > limitFilterConfig.getConnCount() && isOverTime(uri)) {
                    log.info("LimitCurrentService 监测到系统压力增大，慢请求累计过多，开始限流 uri = {} DruidDataSource activeCount = {}", uri, activeconnCount);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 方法是否被限流，该限流主要用于限制不同的请求多次调用一个请求
     */
    public boolean isIndividualLimit(String uri) {
        ConcurrentSkipListMap<String, Long> individualTimeMap = individualCacheMap.get(uri);
        // The check starts only once at least individualHttpCount requests are recorded for the
        // URI.
        if (null != individualTimeMap && individualTimeMap.size() >= limitFilterConfig.getIndividualHttpCount()) {
            int overTimeCount = 0;
            long overTimeTotal = 0;
            int loopCount = 0;
            // Values come out in the string order of their uritime keys, so the sample is the
            // first individualHttpCount keys, which are not necessarily the oldest requests.
            // Stored times must be System.nanoTime() stamps for the elapsed arithmetic to hold.
            for (Long m : individualTimeMap.values()) {
                loopCount++;
                long overTime = System.nanoTime() - m;
                overTimeTotal += overTime;
                if (overTime > limitFilterConfig.getNanoIndividualOvertime()) {
                    overTimeCount++;
                }
                if (loopCount >= limitFilterConfig.getIndividualHttpCount()) {
                    break;
                }
            }
            // Because size is at least the count and the loop stops at the count, exactly that
            // many values are summed. With count 4, overtime 1s and elapsed times of 3s, 2s, 0.5s
            // and 0.2s, the average is 1.425s, which is over the limit, but only 2 are slow, and 2
            // is not greater than 4/2, so the result is false.
            long averageOverTime = overTimeTotal / limitFilterConfig.getIndividualHttpCount();
            boolean averageOverTimeIsOver = averageOverTime > limitFilterConfig.getNanoIndividualOvertime();
            boolean overTimeCountIsOver = overTimeCount > limitFilterConfig.getIndividualHttpCount() / 2;
            if (averageOverTimeIsOver && overTimeCountIsOver) {
                return true;
            }
        }
        return false;
    }

    public void putRequestCount(String uri) {

        // compute creates or increments under the map's per-key lock, so concurrent first requests
        // cannot both create a counter.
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
        // This test uses the same sampling and two-part rule as isIndividualLimit, but with
        // httpCount and nanoOvertime. Both the average and the number of slow requests out of the
        // sample must exceed their limits.
        ConcurrentSkipListMap<String, Long> timeMap = cacheMap.get(uri);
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
     * Each request needs its own uritime key, because a repeated key overwrites the earlier start
     * time.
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
        // The timestamp is removed first; the computeIfPresent then drops the URI only if its map
        // is still empty at that moment.
        timeMap.remove(uritime);
        //为空时移除，避免map中对象过多
        cacheMap.computeIfPresent(uri, (k, m) -> m.isEmpty() ? null : m);
    }

    /**
     * Same as putRequestBean, but for the map read by isIndividualLimit.
     */
    public void putIndividualRequestBean(String uri, String uritime, long time) {
        individualCacheMap.compute(uri, (k, timeMap) -> {
            if (timeMap == null) {
                timeMap = new ConcurrentSkipListMap<>();
            }
            timeMap.put(uritime, time);
            return timeMap;
        });
    }

    public void removeIndividualRequestBean(String uri, String uritime) {
        ConcurrentSkipListMap<String, Long> timeMap = individualCacheMap.get(uri);
        if (timeMap == null) {
            return;
        }
        timeMap.remove(uritime);
        //为空时移除，避免map中对象过多
        individualCacheMap.computeIfPresent(uri, (k, m) -> m.isEmpty() ? null : m);
    }
}
