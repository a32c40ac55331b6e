/*
 * Loads the external property sources the SDK reads: the framework defaults through
 * FrameworkConfigUtils, and the weaver-env file. That file's base directory can be overridden by a
 * system property.
 */
package com.zalmevel.framework.configcenter.sdk.inner.config;

import com.zalmevel.framework.common.abstraction.utils.FrameworkConfigUtils;
import com.zalmevel.framework.util.WeaverEnvFileUtil;

import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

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

    /**
     * 环境配置：{weaver.env.file.home，默认user.home}/weaver/config/weaver-env.properties
     * （与WeaverEnvEnvironmentPostProcessor读取的同一文件），文件不存在时为空
     */
    public static Properties loadWeaverEnv() {
        String baseDir = System.getProperty("weaver.env.file.home");
        // An empty or unset weaver.env.file.home falls back to user.home. A value of only spaces
        // is not empty and is used as given.
        if (StringUtils.isEmpty(baseDir)) {
            baseDir = System.getProperty("user.home");
        }
        Properties properties = WeaverEnvFileUtil.getPropertiesByFile(baseDir + "/weaver/config/weaver-env.properties");
        // A null result from the file utility becomes an empty Properties, so this method never
        // returns null.
        return Objects.isNull(properties) ? new Properties() : properties;
    }
}
