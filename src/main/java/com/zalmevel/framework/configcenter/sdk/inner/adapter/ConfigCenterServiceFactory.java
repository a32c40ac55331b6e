/*
 * Hands out one adapter instance per config-center type, created by reflection on first request
 * and then cached in a concurrent map. The class name is derived from the type, so each type needs
 * a matching subpackage and class with a public no-argument constructor.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

/**
 * ConfigCenterServiceFactory
 * <p>
 */
public class ConfigCenterServiceFactory {

    /**
     * Keyed by type; instances are kept for the life of the class and shared by all callers.
     */
    private static ConcurrentHashMap<String, ConfigCenterAdapter> serviceInstance = new ConcurrentHashMap<>(1);

    public static ConfigCenterAdapter createConfigService() {
        // Null falls through to the configured current type.
        return createConfigService(null);
    }

    /**
     * 配置中心服务工厂
     *
     * @return
     */
    @SneakyThrows
    public static synchronized ConfigCenterAdapter createConfigService(String configCenterType) {
        // A blank type is replaced by the configured one, which is "local" when the config center
        // is disabled.
        if (StringUtils.isBlank(configCenterType)) {
            configCenterType = ConfigCenterAdapterConfig.getConfig().getConfigCenterType();
        }
        // The method is synchronized, so concurrent first requests for a type create only one
        // instance.
        ConfigCenterAdapter configCenterAdapter = serviceInstance.get(configCenterType);
        if (Objects.nonNull(configCenterAdapter)) {
            return configCenterAdapter;
        }
        String packageName = ConfigCenterAdapter.class.getPackage().getName();
        Class adapterClass;
        // 适配器类名形如 <包名>.<类型>.<首字母大写的类型>ConfigCenterAdapter
        adapterClass = Class.forName(packageName + "." + configCenterType + "." + getAdapterName(configCenterType) + ConfigCenterAdapter.class.getSimpleName());

        if (Objects.isNull(adapterClass)) {
            throw new RuntimeException("can not found adapter class");
        }

        // Uses the class's public no-argument constructor; @SneakyThrows lets
        // ClassNotFoundException and reflection errors escape undeclared.
        configCenterAdapter = (ConfigCenterAdapter) adapterClass.newInstance();
        serviceInstance.put(configCenterType, configCenterAdapter);
        return configCenterAdapter;
    }

    private static String getAdapterName(String name) {
        char[] chars = name.toCharArray();
        // Subtracting 32 turns a lowercase ASCII first letter into uppercase, e.g. "nacos" becomes
        // "Nacos", giving class nacos.NacosConfigCenterAdapter.
        chars[0] -= 32;
        return String.valueOf(chars);
    }

}
