/*
 * Takes and releases a Redis lock with a time limit. It uses one StringRedisTemplate that the
 * class builds itself on first use, over a Lettuce standalone connection. Host and port are read
 * through setting only when that template is first built.
 */
package com.zalmevel.framework.configcenter.sdk.inner.util;

import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 更新配置时的redis锁（weaver.framework.configcenter.lock.enabled开启时使用）。
 * 配置中心客户端在Spring容器创建之前就会更新配置（如ApplicationContextInitializer中），所以使用自己的StringRedisTemplate，
 * 连接spring.redis.host / spring.redis.port（系统属性或环境变量SPRING_REDIS_HOST / SPRING_REDIS_PORT，默认127.0.0.1:6379）
 */
public class RedisUtil {

    private static volatile StringRedisTemplate redisTemplate;

    /**
     * 加锁，锁在weaver.framework.configcenter.lock.expire.time毫秒后过期
     *
     * @return 是否拿到锁
     */
    public static Boolean lock(String key) {
        // The expiry setting is parsed on each call, so a non-numeric value throws
        // NumberFormatException before Redis is contacted.
        long expireTime = Long.parseLong(ConfigCenterAdapterConfig.getConfig().getRedisLockExpireTime());
        // setIfAbsent with an expiry is a single SET NX PX call, so only one caller sets the key
        // until it expires or is deleted. A null reply counts as not locked.
        return Boolean.TRUE.equals(getRedisTemplate().opsForValue().setIfAbsent(key, "1", expireTime, TimeUnit.MILLISECONDS));
    }

    public static void delete(String key) {
        // Deletes the key whatever its value, which frees the lock for every caller.
        getRedisTemplate().delete(key);
    }

    private static StringRedisTemplate getRedisTemplate() {
        // Double-checked locking on the volatile field builds the template once, even when several
        // threads make the first call together.
        if (redisTemplate == null) {
            synchronized (RedisUtil.class) {
                if (redisTemplate == null) {
                    LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory(new RedisStandaloneConfiguration(
                            setting("spring.redis.host", "127.0.0.1"), Integer.parseInt(setting("spring.redis.port", "6379"))));
                    // Spring does not manage this factory, so afterPropertiesSet must be called
                    // here to start it before the template uses it.
                    connectionFactory.afterPropertiesSet();
                    redisTemplate = new StringRedisTemplate(connectionFactory);
                }
            }
        }
        return redisTemplate;
    }

    private static String setting(String key, String defaultValue) {
        // A system property wins over the environment variable, whose name is the key uppercased
        // with dots turned to underscores. A blank result falls back to the default.
        String value = System.getProperty(key, System.getenv(key.replace('.', '_').toUpperCase()));
        return StringUtils.isBlank(value) ? defaultValue : value;
    }
}
