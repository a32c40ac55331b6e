package com.zalmevel.framework.configcenter.sdk.inner.constant;

/**
 * config center sdk 常量
 */
public class ConfigCenterSdkConstants {

    /**
     * 使用锁更新配置时的最大次数
     */
    public static final Integer CONFIG_CENTER_UPDATE_CONFIG_MAX_TIMES = 3;

    /**
     * 读取nacos配置的超时时间（毫秒）
     */
    public static final Long NACOS_TIMEOUT = 3000L;
}
