/*
 * Reads properties files as UTF-8 and keeps a per-application cache file for each dataId under the
 * user's home directory. writeToFile reads the current cache through loadCacheInfo, overlays the
 * new values and rewrites the whole file. loadConfig is the shared reader for both cache files and
 * arbitrary directories.
 */
package com.zalmevel.framework.configcenter.sdk.inner.util;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置内容文件工具：读取本地配置文件，以及记录最近一次写入配置中心的内容（缓存文件）
 */
public class ConfigContentFileUtil {

    private static final Logger log = LoggerFactory.getLogger(ConfigContentFileUtil.class);

    /**
     * 缓存文件目录：{user.home}/weaver/config/{spring.application.name}/configcenter-cache/
     */
    private static final String CACHE_PATH = System.getProperty("user.home") + File.separator + "weaver" + File.separator
            + "config" + File.separator + "%s" + File.separator + "configcenter-cache";

    /**
     * 读取{path}/{dataId}的properties内容，文件不存在时返回null
     *
     * @param logIfMissing 文件不存在时是否打印日志
     */
    @SneakyThrows
    public static Properties loadConfig(String path, String dataId, boolean logIfMissing) {
        File file = new File(path, dataId);
        // isFile is false for directories as well as missing paths, so a directory named like the
        // dataId counts as absent.
        if (!file.isFile()) {
            if (logIfMissing) {
                log.warn("{} not exists", file.getPath());
            }
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // Loading through a UTF-8 Reader keeps non-Latin text intact, which the InputStream
            // overload would read as ISO-8859-1.
            properties.load(reader);
        }
        return properties;
    }

    /**
     * 读取dataId的缓存内容，没有缓存时返回空Map
     */
    public static Map<String, String> loadCacheInfo(String dataId) {
        Properties properties = loadConfig(getCachePath(), dataId, false);
        Map<String, String> cacheMap = new HashMap<>();
        if (Objects.nonNull(properties)) {
            properties.stringPropertyNames().forEach(key -> cacheMap.put(key, properties.getProperty(key)));
        }
        return cacheMap;
    }

    /**
     * 将写入的配置项合并到dataId的缓存内容中
     */
    @SneakyThrows
    public static void writeToFile(String dataId, Map<String, String> propertyInfoMap) {
        SecurityUtil.fileCheck(dataId);
        Map<String, String> cacheMap = loadCacheInfo(dataId);
        cacheMap.putAll(propertyInfoMap);
        Properties properties = new Properties();
        cacheMap.forEach((k, v) -> {
            // A null value has already replaced the cached entry through putAll and is skipped
            // here, so passing null for a key removes it from the file.
            if (v != null) {
                properties.setProperty(k, v);
            }
        });
        File file = new File(getCachePath(), dataId);
        // The return of mkdirs is ignored. If the directory cannot be made, the failure surfaces
        // when the writer opens.
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        }
    }

    private static String getCachePath() {
        // Without spring.application.name the cache goes under a directory named "unknown".
        return String.format(CACHE_PATH, System.getProperty("spring.application.name", "unknown"));
    }
}
