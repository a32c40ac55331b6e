/*
 * Spring Boot environment post-processor that switches configuration-center integrations at
 * startup: it loads the merged settings, marks every type's enable flags false and, when the
 * center is enabled, flips the selected type's flags to true, runs that type's adapter and
 * publishes the result as JVM system properties. The published key=value lines are collected in a
 * static list, written sorted to a per-application file under the user's home, and reported with
 * the scanned data ids through monitor(). Log messages are buffered while the environment is
 * prepared and replayed to a real logger on application events. All state is static, so every
 * instance in the JVM shares it.
 */
package com.zalmevel.framework.configcenter;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.abstraction.IMonitoryService;
import com.zalmevel.framework.abstraction.MonitorResult;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterAdapter;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterAdapterDTO;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterDataIds;
import com.zalmevel.framework.common.abstraction.utils.ClassUtils;
import com.zalmevel.framework.common.constant.EnvironmentPostProcessorOrder;
import com.zalmevel.framework.configcenter.ConfigCenterConfig.ConfigCenterAdapterConfigByType;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.logging.DeferredLog;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class ConfigCenterAdapterEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered, IMonitoryService, ApplicationListener<ApplicationEvent> {
    private static final String CONFIG_CENTER_EFFECTIVE_FILE_NAME = "weaver-framework-configcenter-effective.properties";
    private static final String CONFIG_CENTER_EFFECTIVE_DATAID = "weaver-framework-configcenter-dataid.properties";

    /**
     * The %s is filled with spring.application.name, or "unknown" when unset; for example "orders"
     * gives <user.home>/weaver/config/orders/weaver-framework-configcenter-effective.properties.
     */
    private static final String CONFIG_CENTER_EFFECTIVE_FILE = System.getProperty("user.home") + "/weaver/config/%s/" + CONFIG_CENTER_EFFECTIVE_FILE_NAME;
    /**
     * Set only at the end of a successful enabled run; when the center is disabled it stays false,
     * so later calls load and disable again.
     */
    private static boolean initialized = false;
    /**
     * Holds "key=value" lines with untrimmed values; it is never cleared, so entries accumulate
     * across calls and feed both the effective file and the first monitor result.
     */
    private static List<String> sysPropLines = new ArrayList<>();

    private static ConfigCenterDataIds configCenterDataIds;
    /**
     * Buffers messages because logging is not yet set up while the environment is post-processed;
     * onApplicationEvent replays them.
     */
    private static final DeferredLog LOGGER = new DeferredLog();

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {

        try {
            if (initialized) {
                return;
            }

            // Global values here are already overridden by system properties and the framework
            // properties file; load throws if the configured type has no byType entry.
            ConfigCenterConfig config = ConfigCenterConfigLoader.load();

            //全部置为false
            disableAll(env, config);
            //如果没有开启注册中心 结束
            if (!config.enabled()) {
                LOGGER.info("The registry center is not enabled!");
                return;
            }

            //激活当前选中的registryCenterType,
            enableCurrent(env, config);

            // 打印最终的注册中心配置到日志中
            LOGGER.info("The Final Config Center: " + JSON.toJSONString(config));


            // Reached only when the center is enabled, after the adapter has run and the system
            // properties are published.
            setRedisLockKeyOfPrefix();
            initialized = true;
        } catch (Throwable ex) {
            throw ex;
        }

    }

    private void setRedisLockKeyOfPrefix() {
        // copy the cache key prefix from the config center to System Properties
        Map<String, String> map = ConfigCenterClient.getConfig("weaver-cache.properties", "weaver.cache.prefix.key");
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        // Copied only when the map holds a non-empty value, so an absent key leaves any existing
        // system property untouched.
        String value = map.get("weaver.cache.prefix.key");
        if (StringUtils.isEmpty(value)) {
            return;
        }
        System.setProperty("weaver.cache.prefix.key", map.get("weaver.cache.prefix.key"));
    }

    private void enableCurrent(ConfigurableEnvironment env, ConfigCenterConfig config) {
        try {
            ConfigCenterAdapterConfigByType currentConfig = config.getCurrentConfigByType();
            // Every flag of the selected type becomes "true", overriding the "false" that
            // disableAll wrote into both the config map and the environment.
            currentConfig.getEnables().keySet().forEach(key -> currentConfig.getEnables().put(key, "true"));

            invokeAdapter(env, config, currentConfig);

            //设置值的同时，为了保证其他地方能用用到这些属性（比如业务），这里设置到系统属性中
            setSystemProperties(env, config);
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @SneakyThrows
    private void setSystemProperties(ConfigurableEnvironment env, ConfigCenterConfig config) {
        // This pass publishes every type's enable flags, so unselected types end up as "false"
        // system properties; the enabled branch below records the selected type's flags again
        // together with its customs.
        config.getByType().values().forEach(configByType -> configByType.getEnables().forEach(this::putAndSetToSystemProperties));

        //如果开启了注册中心，加载当前registryCenter的属性
        if (config.enabled()) {
            ConfigCenterAdapterConfigByType currentConfig = config.getCurrentConfigByType();
            currentConfig.getEnables().forEach((k, v) -> putAndSetToSystemProperties(k, v));
            currentConfig.getCustoms().forEach((k, v) -> putAndSetToSystemProperties(k, v));
        }

        String springApplicationName = System.getProperty("spring.application.name");
        springApplicationName = springApplicationName == null ? "unknown" : springApplicationName;
        // Sorting orders the written file by line text, which puts entries in key order.
        Collections.sort(sysPropLines);
        // Overwrites the file on each call; FileUtils.writeLines creates missing parent
        // directories.
        FileUtils.writeLines(new File(String.format(CONFIG_CENTER_EFFECTIVE_FILE, springApplicationName)), sysPropLines);
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Every event replays the buffered messages under this class's logger.
        LOGGER.replayTo(ConfigCenterAdapterEnvironmentPostProcessor.class);
    }

    private void putAndSetToSystemProperties(String k, String v) {
        // Null values are skipped entirely, since System.setProperty rejects a null value.
        if (v != null) {
            sysPropLines.add(k + "=" + v);
            // The system property gets the trimmed value while the recorded line keeps the
            // original, so " a " is recorded as "k= a " but set as "a".
            System.setProperty(k, v.trim());
        }
    }

    private void invokeAdapter(ConfigurableEnvironment env, ConfigCenterConfig config, ConfigCenterAdapterConfigByType currentConfig) {
        // Looks up an adapter by the type name; when none is returned, both the data-id scan and
        // the adapter call are skipped and configCenterDataIds stays null.
        ConfigCenterAdapter adapter = ClassUtils.findInstance(config.getConfigCenterType(), ConfigCenterAdapter.class);
        if (adapter != null) {
            // Kept in a static field so monitor() can report it later.
            configCenterDataIds = ConfigCenterDataIdScanner.scan(env, config);
            adapter.handle(ConfigCenterAdapterDTO.builder().customMap(currentConfig.getCustoms()).env(env).dataIds(configCenterDataIds).build());
        }
    }

    private void disableAll(ConfigurableEnvironment env, ConfigCenterConfig config) {
        config.getByType().values().forEach(configByType -> configByType.getEnables().keySet().forEach(key -> {
            configByType.getEnables().put(key, "false");
            // Also written to the environment's system-property map so the false flags take effect
            // before the selected type's flags are re-enabled.
            env.getSystemProperties().put(key, "false");
        }));
    }

    @Override
    public List<MonitorResult> monitor() {
        List<MonitorResult> mrs = new ArrayList<>();

        MonitorResult mr = new MonitorResult();
        mr.setTitle(CONFIG_CENTER_EFFECTIVE_FILE_NAME);
        mr.setBody(sysPropLines);
        mrs.add(mr);

        MonitorResult mr2 = new MonitorResult();
        // Each scanned entry is listed as its data id, "=", and the entry's string form.
        mr2.setTitle(CONFIG_CENTER_EFFECTIVE_DATAID);
        // data ids are only scanned when an adapter was invoked
        mr2.setBody(configCenterDataIds == null ? new ArrayList<String>()
                : configCenterDataIds.getConfigCenterDataIdList().stream().map(it -> it.getDataId() + "=" + it).collect(Collectors.toList()));
        mrs.add(mr2);
        return mrs;
    }

    @Override
    public int getOrder() {
        // Position among environment post-processors comes from the shared framework order
        // constants.
        return EnvironmentPostProcessorOrder.CONFIG_CENTER_ADAPTER;
    }

}
