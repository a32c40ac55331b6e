/*
 * Holds a single process-wide set of config-center settings, built once when the class
 * initialises. Defaults come from a bundled JSON resource, are then overlaid with non-blank values
 * from ConfigCenterConfig.load(), then with JVM system properties. The settings split into global
 * keys (read through getters that prepend the prefix) and a per-type section picked by the current
 * config-center type. The stored password is passed through EncryptUtil.decryptJvm and replaced
 * with its result.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.configcenter.sdk.inner.config.ConfigCenterConfig;
import com.zalmevel.framework.configcenter.sdk.inner.util.EncryptUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import lombok.Data;
import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigCenterAdapterConfig
 * <p>
 */
@Data
public class ConfigCenterAdapterConfig {

    private static final Logger log = LoggerFactory.getLogger(ConfigCenterAdapterConfig.class);

    /**
     * Classpath resource holding the defaults; its fields map onto prefix, byGlobal and byType.
     */
    private static final String CONFIG_CENTER_DEFAULT_FILE = "/weaver-framework-configcenter-sdk-adapter-default.json";

    /**
     * Set once by load(); every later load() call returns early, so the first successful load is
     * kept for the life of the class.
     */
    private static ConfigCenterAdapterConfig config;

    static {
        // Runs at class initialisation; any exception from load() surfaces to the first user of
        // this class as ExceptionInInitializerError.
        load();
    }

    public static ConfigCenterAdapterConfig getConfig() {
        return config;
    }

    /**
     * 配置项key的前缀
     */
    private String prefix;

    /**
     * 全局配置项
     */
    private Map<String, String> byGlobal = Collections.emptyMap();

    /**
     * 按配置中心类型区分的配置项
     */
    private Map<String, Map<String, String>> byType = Collections.emptyMap();



    /**
     * With enabled false or missing, the result is "local" whatever type is configured, so byType
     * must then contain a "local" entry or load() throws.
     */
    public String getConfigCenterType() {
        //配置中心未开启时使用本地配置
        if (!getConfigCenterEnabled()) {
            return "local";
        }
        // May be null when no type key is set.
        return getByGlobal().get(prefix + "type");
    }

    public boolean getConfigCenterEnabled() {
        // Boolean.valueOf gives false for a missing value and true for "true" in any letter case.
        return Boolean.valueOf(getByGlobal().get(prefix + "enabled"));
    }

    public String getConfigCenterAddress() {
        return getByGlobal().get(prefix + "address");
    }

    public String getConfigGroup() {
        return getByGlobal().get(prefix + "group");
    }

    public String getConfigNamespace() {
        return getByGlobal().get(prefix + "namespace");
    }

    public String getConfigCenterUsername() {
        return getByGlobal().get(prefix + "username");
    }

    public String getConfigCenterPassword() { return getByGlobal().get(prefix + "password"); }

    public Boolean getCacheEnabled() { return Boolean.valueOf(getByGlobal().get(prefix + "cache.enabled")); }

    public String getConfigCenterLocalPath() {
        return getByGlobal().get(prefix + "local.path");
    }

    public String getRedisLockExpireTime() {
        return getByGlobal().get(prefix + "lock.expire.time");
    }

    public String getApolloToken() {
        return getByGlobal().get(prefix + "apollo.token");
    }

    public String getSecretkey() { return getByGlobal().get(prefix + "secretkey"); }

    public String getExtrapatterns() { return getByGlobal().get(prefix + "extrapatterns"); }

    public String getSecretMode() {
        return getByGlobal().get(prefix + "secret.mode");
    }

    public String getApolloPortalUrl() {
        // This per-type key is read without the prefix, unlike getLockEnabled.
        return getByType().get(getConfigCenterType()).get("apollo.portal.url");
    }

    public Boolean getLockEnabled(String configCenterType) {
        // Needs an entry for the given type in byType, which load() ensures only for the current
        // type.
        return Boolean.valueOf(getByType().get(configCenterType).get(prefix + "lock.enabled"));
    }

    public Boolean getJvmEncryptEnabled() {
        return Boolean.valueOf(getByGlobal().get(prefix + "jvm.encrypt.enabled"));
    }

    @SneakyThrows
    public static void load() {
        // Guards against rebuilding; the static initialiser has normally already set config.
        if (Objects.nonNull(config)) {
            return;
        }
        try {
            try (InputStream in = ConfigCenterAdapterConfig.class.getResourceAsStream(CONFIG_CENTER_DEFAULT_FILE)) {
                // The parsed byGlobal and byType maps must be mutable, since the steps below write
                // into them.
                config = JSON.parseObject(in, ConfigCenterAdapterConfig.class);
            }
            // 从配置文件中加载外部默认配置
            Properties propsFromFile = ConfigCenterConfig.load();
            // Any non-blank file value is added to byGlobal, including keys absent from the JSON
            // defaults.
            propsFromFile.keySet().forEach(key -> {
                if (StringUtils.isNotBlank((String) propsFromFile.get(key))){
                    config.getByGlobal().put((String)key, (String) propsFromFile.get(key));
                }
            } );
            //用系统属性覆盖全局配置
            config.getByGlobal().keySet().forEach((configKey) -> {
                // System properties only replace keys already present, so a property with no
                // matching default or file key is ignored.
                if(System.getProperties().containsKey(configKey)){
                    config.getByGlobal().put(configKey, System.getProperty(configKey));
                }
            });
            //判断byType的config.type是否合法
            if (!config.getByType().containsKey(config.getConfigCenterType())) {
                // Lists the supported types so a wrong type or a missing "local" section is
                // visible in the log.
                throw new RuntimeException("The current config center type : " + config.getConfigCenterType() + ", only support : " + config.getByType().keySet() );
            }
            //用配置文件和系统属性覆盖当前配置中心类型下的配置
            config.getByType().get(config.getConfigCenterType()).keySet().forEach(key -> {
                // In the per-type section the file only overrides keys the section already holds,
                // unlike the global step.
                if (StringUtils.isNotBlank((String) propsFromFile.get(key))){
                    config.getByType().get(config.getConfigCenterType()).put(key, (String) propsFromFile.get(key));
                }
            });
            // System properties are applied after the file, so they win for the same key.
            config.getByType().get(config.getConfigCenterType()).keySet().forEach((configKey) -> {
                if(System.getProperties().containsKey(configKey)){
                    config.getByType().get(config.getConfigCenterType()).put(configKey, System.getProperty(configKey));
                }
            });
        }catch (Exception exception){
            // The error is logged and rethrown; @SneakyThrows lets checked exceptions escape
            // without a throws clause.
            log.error("com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig.load exception:{}",exception);
            throw exception;
        }
        // Runs after all overrides, so a password supplied by file or system property is decrypted
        // too.
        resetPassword();
    }

    private static void resetPassword() {
        // 如果password是经过jvm加密信息，解密再放入
        String password = EncryptUtil.decryptJvm(config.prefix + "password", getConfig().getConfigCenterPassword());
        // Overwrites the stored password with whatever decryptJvm returns for it.
        getConfig().getByGlobal().put(config.prefix + "password", password);
    }




}
