/*
 * Wraps outbound calls in per-key Guava rate limiters, refusing any call that finds no token free.
 * `execute` first checks the global switch in `RestContextEnv`. When limiting is on,
 * `getRateLimiter` lazily creates one `RateLimiter` per limit key and caches it in
 * `rateLimiterMap`, with `buildRateLimiter` choosing the rate and strategy from the arguments and
 * configuration. A call runs only if `tryAcquire` succeeds.
 */
package com.zalmevel.framework.remote.client.external;

import com.google.common.util.concurrent.RateLimiter;
import com.zalmevel.framework.remote.client.exception.RateLimiterException;
import com.zalmevel.framework.remote.client.rest.external.ExternalRestCallable;
import com.zalmevel.framework.remote.client.rest.external.ExternalRestClient;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.enums.ExternalRestLimitStrategy;
import com.zalmevel.framework.remote.env.RestContextEnv;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * 利用一次一取的外在因素消耗Token
 */
public class ExternalRestClientImpl implements ExternalRestClient {

    public final static String BEAN_NAME = "externalRestClientImpl";

    /** 限流器 **/
    private final ConcurrentMap<String, RateLimiter> rateLimiterMap = new ConcurrentHashMap<>();

    /**
     * 创建对象
     *
     * @param key 限流key
     * @return 限流对象
     */
    private RateLimiter getRateLimiter(String key, double limitRefillTokens) {

        // The unlocked check lets hits skip the lock, and the recheck under the lock stops two
        // threads from both building a limiter. The first call for a key fixes its rate, so a
        // later call with a different `limitRefillTokens` reuses the existing limiter.
        if (!rateLimiterMap.containsKey(key)) {
            synchronized (rateLimiterMap) {
                if (!rateLimiterMap.containsKey(key)) {
                    rateLimiterMap.put(key, buildRateLimiter(limitRefillTokens));
                }
            }
        }
        return rateLimiterMap.get(key);
    }

    @Override
    public <T> T execute(String limitKey,
                         ExternalRestCallable<T> callable) {
        // -1 is the marker that `buildRateLimiter` turns into the configured default rate.
        return this.execute(limitKey, -1d, callable);
    }

    @Override
    public <T> T execute(String limitKey,
                         double limitRefillTokens,
                         ExternalRestCallable<T> callable) {

        // With limiting off, no limiter is created or consulted, and the callable runs directly.
        if (!RestContextEnv.isExternalRestLimitEnabled()) {
            // 外部调用限流功能没打开
            return callable.<T>call();
        }

        final RateLimiter rateLimiter = this.getRateLimiter(limitKey, limitRefillTokens);

        // `tryAcquire()` with no timeout does not wait: it returns false at once when no permit is
        // available.
        if (rateLimiter.tryAcquire()) {
            return callable.<T>call();
        } else {
            throw new RateLimiterException("Limit key->[" + limitKey + "],call restricted flow");
        }
    }

    /**
     * 创建{@code RateLimiter}工具类对象
     *
     * @return {@link RateLimiter}
     */
    private RateLimiter buildRateLimiter(double limitRefillTokens) {
        // For example, `execute("k", cb)` passes -1, so the rate comes from
        // `getExternalRestLimitRefillTokens()`. Passing 20 gives `create(20)`, about 20 permits
        // per second.
        final double token = limitRefillTokens == -1d ? RestContextEnv.getExternalRestLimitRefillTokens() : limitRefillTokens;
        RateLimiter rateLimiter;
        if (ExternalRestLimitStrategy.BURSTY.equals(RestContextEnv.getExternalRestLimitStrategy())) {
            rateLimiter = RateLimiter.create(token);
        } else if (ExternalRestLimitStrategy.WARMING.equals(RestContextEnv.getExternalRestLimitStrategy())) {
            // Guava's warmup form ramps up to the full rate over a 50 ms warmup period.
            rateLimiter = RateLimiter.create(token, 50, TimeUnit.MILLISECONDS);
        } else {
            // Neither strategy matched, so nothing is stored under the key. The next call for that
            // key tries to build a limiter again.
            throw new RemoteException("External rest limit [No matching strategy found]");
        }

        return rateLimiter;
    }
}
