package com.zalmevel.framework.configcenter.sdk.inner.config;

import com.zalmevel.framework.common.abstraction.utils.FrameworkConfigUtils;

import java.util.Properties;

/**
 * 配置中心sdk的外部配置文件
 */
public class ConfigCenterConfig {

    /**
     * 外部默认配置：{user.home}/weaver/config/weaver-framework.properties，文件不存在时为空
     */
    public static Properties load() {
        return FrameworkConfigUtils.getProperties();
    }
}
