/*
 * Fills spring.application.name and merge_metadata_services from classpath properties files when
 * neither the JVM system properties nor the environment define them, so later readers such as
 * ConfigCenterDataIdScanner find them in the environment. postProcessEnvironment does this once
 * per JVM, guarded by the static initialized flag. onApplicationEvent replays the deferred log on
 * each application event.
 */
package com.zalmevel.framework.configcenter;

import com.zalmevel.framework.common.constant.EnvironmentPostProcessorOrder;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.logging.DeferredLog;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.CollectionUtils;

/**
 * 配置中心进行前置处理类，主要用于从classpath配置文件中读取应用名配置，和merge_metadata_services配置
 */
@Order(EnvironmentPostProcessorOrder.CONFIG_CENTER_PREPARE)
public class ConfigCenterPrepareEnvironmentPostProcessor implements EnvironmentPostProcessor, ApplicationListener<ApplicationEvent> {

    /**
     * Because this flag is static, only the first environment processed in this JVM is filled;
     * later calls return at once.
     */
    private static volatile boolean initialized = false;

    private static final String APPLICATION_PROPERTIES_PATH = "application.properties";

    private static final String MERGE_METADATA_PROPERTIES_PATH = "allinone-merge-metadata.properties";

    private static final DeferredLog LOGGER = new DeferredLog();

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
        if (initialized) {
            return;
        }
        // The application name may fall back to application.properties when the merge-metadata
        // file is absent. merge_metadata_services is read only from the merge-metadata file and is
        // skipped if that file is missing.
        setPropertyIfNotExists(env, "spring.application.name", false);
        setPropertyIfNotExists(env, "merge_metadata_services", true);
        initialized = true;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent applicationEvent) {
        LOGGER.replayTo(ConfigCenterPrepareEnvironmentPostProcessor.class);
    }

    private static void setPropertyIfNotExists(ConfigurableEnvironment env, String key, boolean existCheck) {
        setPropertyIfNotExists(env, Arrays.asList(key), existCheck);
    }

    /**
     * 判断key对应的value是否存在，如果不存在，则读取allinone-merge-metadata.properties或application.properties的配置填充
     *
     * @param env        环境对象
     * @param keys       key的list
     * @param existCheck 如果是allinone-merge-metadata.properties不存在，则根据这个参数决定是否读取application.properties
     */
    @SneakyThrows
    private static void setPropertyIfNotExists(ConfigurableEnvironment env, List<String> keys, boolean existCheck) {
        if (CollectionUtils.isEmpty(keys)) {
            return;
        }
        // A key counts as present if either the JVM system properties or the environment holds it;
        // only absent keys are looked up.
        List<String> notExistKeys = keys.stream().filter(key -> !System.getProperties().containsKey(key) && !env.containsProperty(key)).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(notExistKeys)) {
            return;
        }
        ClassPathResource cpr;
        cpr = new ClassPathResource(MERGE_METADATA_PROPERTIES_PATH);
        if (!cpr.exists() && existCheck) {
            return;
        }
        if (!cpr.exists()) {
            cpr = new ClassPathResource(APPLICATION_PROPERTIES_PATH);
        }
        Properties properties = new Properties();
        try (InputStream in = cpr.getInputStream()) {
            properties.load(in);
        }
        // Any looked-up key that is missing from the chosen file aborts startup with a
        // RuntimeException. Found values are set both as JVM system properties and in the
        // environment's system-properties map.
        notExistKeys.forEach(k -> {
            if (Objects.isNull(properties.get(k))) {
                throw new RuntimeException(k + " can not be null");
            }
            System.setProperty(k, (String) properties.get(k));
            env.getSystemProperties().put(k, (String) properties.get(k));
        });


    }
}
