/*
 * Loads the optimizer switches once, at class initialization, from the classpath resource
 * /_opt_/config/opt_config.properties into a static Properties, and serves lookups and a log dump
 * from it. A missing resource or a load error leaves the properties empty instead of failing class
 * initialization.
 */
package com.zalmevel.framework.optimizer.common.config;

import com.zalmevel.framework.optimizer.common.log.OptLog;
import com.zalmevel.framework.optimizer.common.utils.OptFileUtils;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * 读取Optimizer相关开关的配置，默认读取classpath目录下的/_opt_/config/opt_config.properties，里面写相关开关的配置
 */
public class OptConfig {

    /**
     * 缓存配置文件数据
     */
    private static Properties properties = new Properties();
    static {
        String optSwitchFile = OptFileUtils.getConfigFilePath("opt_config.properties");
        try (InputStream is = OptConfig.class.getResourceAsStream(optSwitchFile)) {
            // A null stream means the resource is absent; that case stays silent, while a read
            // error is logged by the catch below.
            if (is != null) {
                properties.load(is);
            }
        } catch (Throwable ex) {
            OptLog.log(OptConfig.class, "load file " + optSwitchFile + " fail, exception:" + ex.getMessage());
        }
    }

    public static boolean exist(String key){
        return properties.containsKey(key);
    }

    public static String get(String key){
        // Returns null for an absent key; the cast holds for entries read by Properties.load,
        // whose values are strings.
        return (String)properties.get(key);
    }

    public static void print() {
        OptLog.log(OptConfig.class, "***************************Optimizer Config Start***************************");
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            OptLog.log(OptConfig.class, "*  " + entry.getKey() + "=" + entry.getValue());
        }
        OptLog.log(OptConfig.class, "***************************Optimizer Config Stop ***************************");
    }

}
