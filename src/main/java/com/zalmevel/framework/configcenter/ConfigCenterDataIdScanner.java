/*
 * Gathers the config-center dataIds an application should load into one ConfigCenterDataIds,
 * grouped by where each came from. The sources are the base and env lists of ConfigCenterConfig,
 * classes carrying either WeaverConfigCenter annotation, an optional classpath ext properties
 * file, the comma-separated merge_metadata_services property and the application name. Every
 * collector passes its group through getGroup, so a non-blank weaver.framework.configcenter.group
 * system property replaces all groups and is cached in CONFIG_GROUP from its first read. scan then
 * tags each entry with its source key, fills defaults and reorders each source's list by ascending
 * priority.
 */
package com.zalmevel.framework.configcenter;

import com.alibaba.fastjson.JSON;
import com.zalmevel.configcenter.custom.WeaverConfigCenter;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterDataIds;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * All members are static and scan is the only public method; each other method feeds one source
 * into the shared ConfigCenterDataIds.
 */
public final class ConfigCenterDataIdScanner {

    private static final String SPRING_APPLICATION_NAME = "spring.application.name";

    /**
     * These packages are always scanned for annotated classes; one extra package can be added
     * through the SCAN_PACKAGE_CUSTOM_KEY environment property.
     */
    private static final List<String> SCAN_PACKAGE_DEFAULT_LIST =
            Arrays.asList("com.zalmevel.custom.configcenter", "com.zalmevel.framework.configcenter.annotation");

    private static final String SCAN_PACKAGE_CUSTOM_KEY = "custom.scan.package";

    private static final String EXT_FILE_PATH = "weaver-config-center-ext.properties";

    private static final String NACOS_DEFAULT_GROUP = "DEFAULT_GROUP";

    /**
     * Cached group override: once a non-blank system property value is stored here, every later
     * getGroup call returns it for the life of the class, even if the property is changed or
     * cleared.
     */
    private static String CONFIG_GROUP = null;

    /**
     * Collects the config center dataIds from all sources and sorts each source's list by priority.
     */
    @SneakyThrows
    public static ConfigCenterDataIds scan(Environment env, ConfigCenterConfig config) {
        ConfigCenterDataIds dataIds = new ConfigCenterDataIds();
        addDataIdFromBase(dataIds, config);
        addDataIdFromAnnotation(dataIds, env);
        addDataIdFromFile(dataIds);
        addDataIdFromMergedService(dataIds, env);
        addDataIdFromEnv(dataIds, config);
        addDataIdFromApplication(dataIds, env);

        // 会相互覆盖的请注意下优先级
        dataIds.getConfigCenterDataIdMap().forEach((k, v) -> v.forEach(it -> {
            // Each pass replaces the list stored under k with a sorted copy, while the loop keeps
            // walking the original v. Because the copy holds the same objects, the last pass sorts
            // entries whose source and defaults are all set. For example, priorities 3, 1, 2 end
            // up stored as 1, 2, 3. An empty list gets no pass and stays as it is.
            it.setFrom(k);
            // This runs before the sort below, so any default it fills is in place when priorities
            // are compared.
            it.setDefaultIfNull();
            // 还需要再按照优先级进行排序，值越小，优化级越大
            dataIds.getConfigCenterDataIdMap().put(
                    k,
                    v.stream().sorted(Comparator.comparingInt(ConfigCenterDataIds.ConfigCenterDataId::getPriority))
                            .collect(Collectors.toList()));
        }));

        return dataIds;
    }

    private static void addDataIdFromEnv(ConfigCenterDataIds dataIds, ConfigCenterConfig config) {
        // Groups are rewritten in place on the config's own entry objects, which are then handed
        // to dataIds.
        config.getEnvDataIds().stream().forEach(v -> v.setGroup(getGroup(v.getGroup())));
        dataIds.add(ConfigCenterDataIds.ConfigCenterDataIdFromEnum.ENV, config.getEnvDataIds());
    }

    private static void addDataIdFromBase(ConfigCenterDataIds dataIds, ConfigCenterConfig config) {
        config.getBaseDataIds().stream().forEach(v -> v.setGroup(getGroup(v.getGroup())));
        dataIds.add(ConfigCenterDataIds.ConfigCenterDataIdFromEnum.BASE, config.getBaseDataIds());
    }

    @SneakyThrows
    private static void addDataIdFromMergedService(ConfigCenterDataIds dataIds, Environment env) {
        // An absent property means no merged-service entries at all.
        String mergeMetadataServices = env.getProperty("merge_metadata_services");
        if (mergeMetadataServices == null) {
            return;
        }
        // Entries are split on commas only and are not trimmed, so "a,b" gives a.properties and
        // b.properties, while "a, b" gives " b.properties" for the second entry.
        for (String mms : mergeMetadataServices.split(",")) {
            dataIds.add(
                    ConfigCenterDataIds.ConfigCenterDataIdFromEnum.MERGED_SERVICE,
                    ConfigCenterDataIds.ConfigCenterDataId.builder()
                            .dataId(mms + ".properties")
                            .group(getGroup(NACOS_DEFAULT_GROUP))
                            .build());
        }
    }

    /**
     * For the private deployment the dataId is "&lt;applicationName&gt;.properties", otherwise the shared
     * "application" dataId is used.
     */
    private static void addDataIdFromApplication(ConfigCenterDataIds dataIds, Environment env) {
        // Nothing is added when no name is found in the environment or in the fallback file that
        // was read.
        String applicationName = getApplicationName(env);
        if (null == applicationName) {
            return;
        }
        // Only the exact value "private" selects the per-application dataId; any other value, or
        // none, uses the shared one.
        if ("private".equals(env.getProperty("weaver.deploy"))) {
            dataIds.add(
                    ConfigCenterDataIds.ConfigCenterDataIdFromEnum.APPLICATION,
                    ConfigCenterDataIds.ConfigCenterDataId.builder()
                            .dataId(applicationName + ".properties")
                            .group(getGroup(NACOS_DEFAULT_GROUP))
                            .build());
        } else {
            dataIds.add(
                    ConfigCenterDataIds.ConfigCenterDataIdFromEnum.APPLICATION,
                    ConfigCenterDataIds.ConfigCenterDataId.builder()
                            .dataId("application")
                            .group(getGroup(NACOS_DEFAULT_GROUP))
                            .build());
        }
    }

    @SneakyThrows
    private static String getApplicationName(Environment env) {
        String applicationName = env.getProperty(SPRING_APPLICATION_NAME);
        if (Objects.nonNull(applicationName)) {
            return applicationName;
        }
        // Only the first existing file is read: if application.properties exists but lacks the
        // name, the merge-metadata file and application.yml are never consulted and null is
        // returned.
        Resource resource = new ClassPathResource("application.properties");
        if (!resource.exists()) {
            resource = new ClassPathResource("allinone-merge-metadata.properties");
        }
        if (!resource.exists()) {
            // This branch is reached only when neither properties file is on the classpath.
            YamlPropertiesFactoryBean factoryBean = new YamlPropertiesFactoryBean();
            factoryBean.setResources(new Resource[]{new ClassPathResource("application.yml")});
            Properties properties = factoryBean.getObject();
            return properties.getProperty(SPRING_APPLICATION_NAME);
        } else {
            Properties properties = new Properties();
            try (InputStream in = resource.getInputStream()) {
                properties.load(in);
            }
            return properties.getProperty(SPRING_APPLICATION_NAME);
        }
    }

    /**
     * 从注解中扫描出配置
     */
    private static void addDataIdFromAnnotation(ConfigCenterDataIds dataIds, Environment env) {
        List<URL> scanPackages = new ArrayList<>();
        // ClasspathHelper.forPackage yields the classpath root URLs that contain each package, so
        // the Reflections scan covers those roots.
        SCAN_PACKAGE_DEFAULT_LIST.forEach(it -> scanPackages.addAll(ClasspathHelper.forPackage(it)));
        if (StringUtils.isNotBlank(env.getProperty(SCAN_PACKAGE_CUSTOM_KEY))) {
            scanPackages.addAll(ClasspathHelper.forPackage(env.getProperty(SCAN_PACKAGE_CUSTOM_KEY)));
        }
        Reflections reflections =
                new Reflections(new ConfigurationBuilder().setUrls(scanPackages).setScanners(Scanners.TypesAnnotated));

        // Both annotation versions are read from the same scan result and added under the
        // ANNOTATION source.
        addDataIdFromAnnotation4OldWeaverConfigCenter(dataIds, reflections);
        addDataIdFromAnnotation4NewWeaverConfigCenter(dataIds, reflections);
    }

    /**
     * 从老版本的配置中心注解中去加载配置文件
     */
    private static void addDataIdFromAnnotation4OldWeaverConfigCenter(
            ConfigCenterDataIds dataIds, Reflections reflections) {
        Class<WeaverConfigCenter> cls = WeaverConfigCenter.class;
        for (Class<?> configCenterCls : reflections.getTypesAnnotatedWith(cls)) {
            try {
                // The class-level priority is copied onto every source the annotation lists, so
                // all of one class's dataIds share it.
                int priority = configCenterCls.getAnnotation(cls).priority();
                for (WeaverConfigCenter.ConfigProperty item : configCenterCls.getAnnotation(cls).sources()) {
                    dataIds.add(
                            ConfigCenterDataIds.ConfigCenterDataIdFromEnum.ANNOTATION,
                            ConfigCenterDataIds.ConfigCenterDataId.builder()
                                    .dataId(item.dataId())
                                    .group(getGroup(item.group()))
                                    .refresh(item.refresh())
                                    .priority(priority)
                                    .build());
                }
            } catch (NullPointerException e) {
                // A null met while reading the annotation is rethrown with the class name, so
                // startup fails instead of skipping that class.
                throw new RuntimeException(
                        String.format(
                                "%s does not have valid config center annotations!", configCenterCls.getName()));
            }
        }
    }

    /**
     * 从新版本的配置中心注解中去加载配置文件
     */
    private static void addDataIdFromAnnotation4NewWeaverConfigCenter(
            ConfigCenterDataIds dataIds, Reflections reflections) {
        Class<com.zalmevel.framework.client.annotation.WeaverConfigCenter> cls =
                com.zalmevel.framework.client.annotation.WeaverConfigCenter.class;
        for (Class<?> configCenterCls : reflections.getTypesAnnotatedWith(cls)) {
            try {
                // Handled the same way as the old annotation: one class priority for all its
                // sources, and nulls are reported with the class name.
                int priority = configCenterCls.getAnnotation(cls).priority();
                for (com.zalmevel.framework.client.annotation.WeaverConfigCenter.ConfigProperty item :
                        configCenterCls.getAnnotation(cls).sources()) {
                    dataIds.add(
                            ConfigCenterDataIds.ConfigCenterDataIdFromEnum.ANNOTATION,
                            ConfigCenterDataIds.ConfigCenterDataId.builder()
                                    .dataId(item.dataId())
                                    .group(getGroup(item.group()))
                                    .refresh(item.refresh())
                                    .priority(priority)
                                    .build());
                }
            } catch (NullPointerException e) {
                throw new RuntimeException(
                        String.format(
                                "%s does not have valid config center annotations!", configCenterCls.getName()));
            }
        }
    }

    /**
     * 基于优先级去获取Group，优先级 系统参数weaver.framework.configcenter.group > 传入group参数
     */
    private static String getGroup(String group) {
        // Example: with the system property set to "dev", the first call stores "dev" and every
        // later call returns it, whatever group is passed. With the property blank, the given
        // group, possibly null, is returned unchanged.
        if (StringUtils.isNotBlank(CONFIG_GROUP)) {
            return CONFIG_GROUP;
        }
        String configGroup = System.getProperty("weaver.framework.configcenter.group");
        if (StringUtils.isBlank(configGroup)) {
            return group;
        } else {
            CONFIG_GROUP = configGroup;
            return CONFIG_GROUP;
        }
    }

    /**
     * 从配置文件中读取配置中心的拉取配置
     */
    private static void addDataIdFromFile(ConfigCenterDataIds dataIds) throws IOException {
        ClassPathResource extFileResource = new ClassPathResource(EXT_FILE_PATH);
        if (!extFileResource.exists()) {
            return;
        }
        Properties extProps = new Properties();
        try (InputStream in = extFileResource.getInputStream()) {
            extProps.load(in);
        }
        Map<Integer, Map<String, String>> extPropMap = new TreeMap<>();
        extProps.entrySet().forEach(entry -> {
            String key = entry.getKey().toString();
            // Every key must carry a bracketed integer index, as in weaver.configs[2].data-id. The
            // text between the first "[" and the first "]" becomes the index, and the TreeMap
            // keeps indexes in ascending order.
            Integer index = Integer.valueOf(key.substring(key.indexOf("[") + 1, key.indexOf("]")));
            if (!extPropMap.containsKey(index)) {
                extPropMap.put(index, new HashMap<>());
            }
            // The index also serves as the entry's priority, so a lower index sorts first in scan.
            // The stored key has the weaver.configs[N]. prefix stripped; for example,
            // weaver.configs[2].data-id=foo gives {priority=2, data-id=foo} under index 2.
            extPropMap.get(index).put("priority", "" + index);
            extPropMap
                    .get(index)
                    .put(key.replaceAll("weaver.configs\\[\\d+][.]", ""), entry.getValue().toString());
        });

        extPropMap.entrySet().forEach(entryByType -> {
            Map<String, String> map = entryByType.getValue();
            // 兼容处理：key中用的是中划线，这里额外补充驼峰形式的key
            Map<String, String> _map = new HashMap<>();
            map.entrySet().forEach(entry -> {
                String key = entry.getKey();
                // Only keys whose first hyphen comes after position 0 are converted; keys without
                // a hyphen, or starting with one, are skipped.
                if (!(key.indexOf("-") > 0)) {
                    return;
                }
                // Each part after the first gets its first letter upper-cased, so "data-id"
                // becomes "dataId"; both forms stay in the map.
                String[] sArr = key.split("-");
                StringBuilder builder = new StringBuilder(sArr[0]);
                for (int index = 1; index < sArr.length; index++) {
                    builder.append(sArr[index].substring(0, 1).toUpperCase()).append(sArr[index].substring(1));
                }
                _map.put(builder.toString(), entry.getValue());
            });
            // 多的key-value添加
            map.putAll(_map);
            // A missing group key passes null to getGroup, which returns the override if one is
            // set and null otherwise.
            map.put("group", getGroup(map.get("group")));
            // The map is turned into JSON and parsed back with fastjson, so keys that match
            // ConfigCenterDataId field names, such as the camel-case copies, fill the new object.
            dataIds.add(ConfigCenterDataIds.ConfigCenterDataIdFromEnum.EXT_FILE,
                    JSON.parseObject(JSON.toJSONString(map), ConfigCenterDataIds.ConfigCenterDataId.class));
        });
    }

}
