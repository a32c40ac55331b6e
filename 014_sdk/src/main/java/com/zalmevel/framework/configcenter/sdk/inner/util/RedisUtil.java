package com.zalmevel.framework.configcenter.sdk.inner.util;

import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig;
import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 更新配置时的redis锁（weaver.framework.configcenter.lock.enabled开启时使用），使用应用中的StringRedisTemplate
 */
public class RedisUtil {

    /**
     * 加锁，锁在weaver.framework.configcenter.lock.expire.time毫秒后过期
     *
     * @return 是否拿到锁
     */
    public static Boolean lock(String key) {
        long expireTime = Long.parseLong(ConfigCenterAdapterConfig.getConfig().getRedisLockExpireTime());
        return Boolean.TRUE.equals(getRedisTemplate().opsForValue().setIfAbsent(key, "1", expireTime, TimeUnit.MILLISECONDS));
    }

    public static void delete(String key) {
        getRedisTemplate().delete(key);
    }

    private static StringRedisTemplate getRedisTemplate() {
        return RemoteServiceSpringContextHolder.getApplicationContext().getBean(StringRedisTemplate.class);
    }
}
