/*
 * Writes a config map through the current config-center adapter, then records it in a local cache
 * file. When caching is on and the stored copy matches the input, the write is skipped. When the
 * current type's lock flag is set, the write goes through a retry loop that takes a Redis lock per
 * dataId if RedisTemplate is on the classpath, waiting the configured lock expiry time between
 * attempts.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter;

import com.zalmevel.framework.configcenter.sdk.inner.constant.ConfigCenterSdkConstants;
import com.zalmevel.framework.configcenter.sdk.inner.util.ClassUtil;
import com.zalmevel.framework.configcenter.sdk.inner.util.ConfigContentFileUtil;
import com.zalmevel.framework.configcenter.sdk.inner.util.RedisUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * config center Lock Adapter
 * <p>
 */
public class ConfigCenterLockAdapter {

    private static final Logger log = LoggerFactory.getLogger(ConfigCenterLockAdapter.class);

    /**
     * 添加或修改配置
     * @param dataId
     * @param propertyInfoMap
     * @param cacheEnabled
     */
    public static void addOrUpdateConfig(String dataId, Map<String, String> propertyInfoMap, boolean cacheEnabled) {
        // A blank dataId or a null or empty map is rejected before any lookup or write.
        if (StringUtils.isBlank(dataId) || Objects.isNull(propertyInfoMap) || propertyInfoMap.size() == 0) {
            throw new RuntimeException("参数错误");
        }
        // 判断参数内容文件是否改变
        if (cacheEnabled && !configChange(dataId, propertyInfoMap)) {
            // Skipping needs both this cacheEnabled argument and the global cache flag read in
            // configChange.
            log.info("dataId:{} is not change! propertyInfoMap:{}", dataId, propertyInfoMap);
            return;
        }
        // 拷贝一份数据用于写入缓存
        Map<String, String> writeCacheMap = new HashMap<>(propertyInfoMap);
        // 获取配置中心类型 && 是否使用锁控制的标识位
        String configCenterType = ConfigCenterAdapterConfig.getConfig().getConfigCenterType();
        // Boolean.valueOf never yields null, so the unboxing below cannot fail on a missing flag.
        Boolean lockEnabled = ConfigCenterAdapterConfig.getConfig().getLockEnabled(configCenterType);
        if (lockEnabled) {
            retry(dataId, propertyInfoMap);
        } else {
            //不使用锁时直接更新配置
            ConfigCenterServiceFactory.createConfigService().addOrUpdateConfig(dataId, propertyInfoMap);
        }
        //写入本地缓存文件
        ConfigContentFileUtil.writeToFile(dataId, writeCacheMap);
    }

    /**
     * 重试策略
     * @param dataId
     * @param propertyInfoMap
     */
    @SneakyThrows
    private static void retry(String dataId, Map<String, String> propertyInfoMap) {
        // Attempts are counted from 1; e.g. with a maximum of 3, attempts 1, 2 and 3 run with a
        // sleep after the first two, and the third failure leads to the exception below.
        int retryTimes = 1;
        do {
            // Only true when the maximum is below 1, in which case nothing is written and no error
            // is raised.
            if(retryTimes  > ConfigCenterSdkConstants.CONFIG_CENTER_UPDATE_CONFIG_MAX_TIMES){
                return;
            }
            // 执行修改配置
            Boolean executeFLag = updateWithLock(dataId, propertyInfoMap);
            // A false result covers both a lock not obtained and an exception during the write.
            if (Objects.equals(Boolean.TRUE, executeFLag)) {
                log.debug("config center sdk 更新配置第{}次成功！",retryTimes);
                return;
            }else{
                log.error("config center sdk更新配置第{}次失败！",retryTimes);
            }
            // 重试+1
            retryTimes += 1;
            // 等待时间
            if (retryTimes <= ConfigCenterSdkConstants.CONFIG_CENTER_UPDATE_CONFIG_MAX_TIMES) {
                // The lock expiry setting is parsed as a number of milliseconds; a missing or
                // non-numeric value throws here.
                Thread.sleep(Long.valueOf(ConfigCenterAdapterConfig.getConfig().getRedisLockExpireTime()));
            }
        }while (retryTimes <= ConfigCenterSdkConstants.CONFIG_CENTER_UPDATE_CONFIG_MAX_TIMES);
        // Reached only after every attempt failed; the caller then skips writing the cache file.
        throw new RuntimeException("config center sdk update config fail！ dataId:"+dataId);
    }

    /**
     * 上锁更新配置
     * @param dataId
     * @param propertyInfoMap
     * @return
     */
    private static Boolean updateWithLock(String dataId, Map<String, String> propertyInfoMap){
        // Without RedisTemplate on the classpath no lock is taken and the write runs directly.
        Boolean needLock = ClassUtil.classIsExist("org.springframework.data.redis.core.RedisTemplate");
        String lockKey = getLockKey();
        Boolean getLock = Boolean.FALSE;
        try {
            if(!needLock) {
                ConfigCenterServiceFactory.createConfigService().addOrUpdateConfig(dataId, propertyInfoMap);
                return Boolean.TRUE;
            }
            // The lock is scoped per dataId, so writes to different dataIds do not block each
            // other.
            getLock = RedisUtil.lock(lockKey + dataId);
            if (getLock) {
                ConfigCenterServiceFactory.createConfigService().addOrUpdateConfig(dataId, propertyInfoMap);
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }catch (Exception e){
            log.error("config center sdk update config fail! exception:{}", e);
            return Boolean.FALSE;
        }finally {
            // Deletes the key only when this call obtained the lock, so a lock held by another
            // writer is left in place.
            if (Boolean.TRUE.equals(getLock)) {
                RedisUtil.delete(lockKey+dataId);
            }
        }

    }

    /**
     * 获取锁key
     * @return
     */
    private static String getLockKey(){
        // The optional system property lets deployments sharing one Redis keep separate lock keys.
        String prefix = System.getProperty("weaver.cache.prefix.key");
        return StringUtils.isBlank(prefix) ? "redis_lock:nacos_add_or_update_config:" : prefix + "redis_lock:nacos_add_or_update_config:";
    }

    /**
     * 判断配置是否变更
     * 变更 true  未变更false
     * @param dataId
     * @param propertyInfoMap
     * @return
     */
    private static Boolean configChange(String dataId, Map<String, String> propertyInfoMap) {
        // 判断是否开启缓存配置开关
        if (!ConfigCenterAdapterConfig.getConfig().getCacheEnabled()) {
            // With the global cache flag off, every call counts as a change and the write always
            // happens.
            return Boolean.TRUE;
        }
        // 加载文件内记录信息
        Map<String, String> cacheMap = ConfigContentFileUtil.loadCacheInfo(dataId);
        // No cached record for the dataId counts as a change.
        if(cacheMap.size() == 0){
            return Boolean.TRUE;
        }
        // 判断key 是否为新增 or 减少
        if(cacheMap.keySet().containsAll(propertyInfoMap.keySet())) {
            // 判断缓存内容是否改变
            for( Map.Entry<String, String> entry : propertyInfoMap.entrySet()) {
                // A key whose value differs counts as changed; e.g. cached {a=1} and incoming
                // {a=2} returns true, while identical maps return false.
                if (!Objects.equals(entry.getValue(), cacheMap.get(entry.getKey()))) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }else{
            // Any incoming key not in the cache counts as a change.
            return Boolean.TRUE;
        }
    }
}
