/*
 * Builds and caches Nacos ConfigService clients for the adapter. One default client lives in
 * configService. Clients requested by server address, namespace and credentials are kept in
 * configServiceMap under the joined string of those four arguments. Both getters are synchronized
 * on the class, so a client for a given key is built once. Missing settings fall back to
 * ConfigCenterAdapterConfig, and for the address then to a system property.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.nacos;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.client.config.utils.SnapShotSwitch;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig;
import com.zalmevel.framework.configcenter.sdk.inner.util.CollectionUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NacosUtil {
    private static final Logger log = LoggerFactory.getLogger(NacosUtil.class);
    /**
     * Default client, built lazily by the no-argument getter.
     */
    private static ConfigService configService;
    private static Map<String, ConfigService> configServiceMap = new ConcurrentHashMap<>();

    public static synchronized ConfigService getNacosConfigService() throws NacosException {
        // The first call with nothing cached builds the default from adapter config alone.
        if (Objects.isNull(configService) && CollectionUtils.isEmpty(configServiceMap)) {
            configService = buildConfigService(null, null, null, null);
        }
        // Once a keyed entry exists and no default was built, the default lookup reads the map
        // instead. It uses a key built from adapter config and system properties, and builds the
        // default if no entry has that key.
        if (!CollectionUtils.isEmpty(configServiceMap) && Objects.isNull(configService)) {
            // The key's address comes from adapter config or the server-addr property, while
            // namespace, username and password come only from system properties, with blank ones
            // read as "".
            String cacheKey = getConfigCenterAddress() + ":" + getPropertyByKey("weaver.framework.configcenter.namespace") + ":" + getPropertyByKey("weaver.framework.configcenter.username")
                    + ":" + getPropertyByKey("weaver.framework.configcenter.password");
            if (configServiceMap.containsKey(cacheKey)) {
                return configServiceMap.get(cacheKey);
            }
            configService = buildConfigService(null, null, null, null);
        }
        return configService;
    }

    private static String getPropertyByKey(String key) {
        String value = System.getProperty(key);
        return StringUtils.isBlank(value) ? "" : value;
    }

    public static synchronized ConfigService getNacosConfigService(String serverAddress, String namespace, String username, String password) throws NacosException {
        // The key joins the raw arguments before any defaulting: ("host:8848", "dev", null, null)
        // gives "host:8848:dev:null:null", so a null argument and a blank one are cached
        // separately.
        String cacheKey = serverAddress + ":" + namespace + ":" + username + ":" + password;
        if (Objects.nonNull(configServiceMap.get(cacheKey))) {
            return configServiceMap.get(cacheKey);
        }
        // A blank address resolves to the configured one; an explicit address turns off the Nacos
        // client's local snapshot through a static switch that affects the whole process.
        if (StringUtils.isBlank(serverAddress)) {
            serverAddress = getConfigCenterAddress();
        } else {
            SnapShotSwitch.setIsSnapShot(false);
        }
        ConfigService configService = buildConfigService(serverAddress, namespace, username, password);
        // Cached under the raw-argument key, so later calls with the same four values reuse this
        // client.
        configServiceMap.put(cacheKey, configService);
        return configService;
    }

    @SneakyThrows
    private static ConfigService buildConfigService(String serverAddress, String namespace, String username, String password) {
        Properties properties = new Properties();
        // Each setting falls back to adapter config when blank; namespace is left out if it is
        // still blank.
        String configCenterAddress = StringUtils.isBlank(serverAddress) ? getConfigCenterAddress() : serverAddress;
        properties.put("serverAddr", configCenterAddress);
        namespace = StringUtils.isBlank(namespace) ? ConfigCenterAdapterConfig.getConfig().getConfigNamespace() : namespace;
        if (StringUtils.isNotBlank(namespace)) {
            properties.put("namespace", namespace);
        }
        username = StringUtils.isNotBlank(username) ? username : ConfigCenterAdapterConfig.getConfig().getConfigCenterUsername();
        password = StringUtils.isNotBlank(password) ? password : ConfigCenterAdapterConfig.getConfig().getConfigCenterPassword();
        // Username and password default separately but are sent only as a pair, so one without the
        // other sends neither.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            properties.put("username", username);
            properties.put("password", password);
        }
        log.info("serverAddr:" + serverAddress + " namespace:" + namespace + " username:" + username + " password:******");
        return NacosFactory.createConfigService(properties);
    }

    /**
     * Adapter config comes first, then the spring.cloud.nacos.config.server-addr system property;
     * with neither set it throws, failing any client build that needs a default address.
     */
    public static String getConfigCenterAddress() {
        String address = ConfigCenterAdapterConfig.getConfig().getConfigCenterAddress();
        if (StringUtils.isNotBlank(address)) {
            return address;
        }
        address = System.getProperty("spring.cloud.nacos.config.server-addr");
        if (StringUtils.isNotBlank(address)) {
            return address;
        }
        throw new RuntimeException("config center address must be set");
    }

    public static String getGroup(String group) {
        // A null or blank group falls back to the adapter's configured group.
        if (StringUtils.isBlank(group)) {
            return ConfigCenterAdapterConfig.getConfig().getConfigGroup();
        }
        return group;
    }
}
