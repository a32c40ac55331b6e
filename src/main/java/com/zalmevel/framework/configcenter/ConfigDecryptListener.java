/*
 * Decrypts configuration values once the application context is initialized. On a qualifying event
 * it collects every property that Sm4Util.needHandle selects, decrypts them, and adds them as a
 * new highest-precedence property source so they shadow the stored values. The first event
 * received is skipped through isFirst, and once a decryption pass completes, initialized stops all
 * later work. The decrypted key=value lines are also written to a file under the user's home
 * directory, in a folder named by spring.application.name.
 */
package com.zalmevel.framework.configcenter;

import com.zalmevel.framework.configcenter.sdk.inner.util.Sm4Util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.util.CollectionUtils;

@Order(Ordered.LOWEST_PRECEDENCE)
public class ConfigDecryptListener implements ApplicationListener<ApplicationContextInitializedEvent> {

    private static final Logger log = LoggerFactory.getLogger(ConfigDecryptListener.class);

    /**
     * 第一次事件不做处理，从之后的事件开始解密
     */
    private static boolean isFirst = true;

    /**
     * This is set only after a pass that found properties to decrypt; when none are found, later
     * events scan again.
     */
    private static boolean initialized = false;

    private static final String CONFIG_DECRYPT_FILE =
            System.getProperty("user.home") + "/weaver/config/%s/weaver-framework-config-decrypt.properties";

    /**
     * This set is static and only ever added to, so when it is written out it holds every
     * decrypted line from this JVM.
     */
    private static Set<String> configLineSet = new HashSet<>();

    @Override
    public void onApplicationEvent(ApplicationContextInitializedEvent applicationContextInitializedEvent) {
        if (initialized) {
            return;
        }

        // When encryption is disabled this branch is never taken, and every event only clears
        // isFirst.
        if (Sm4Util.encryptEnabled() && !isFirst) {
            ConfigurableEnvironment configurableEnvironment =
                    applicationContextInitializedEvent.getApplicationContext().getEnvironment();

            Map<String, Object> needDecryptMap = new HashMap<>();
            configurableEnvironment.getPropertySources().forEach(source -> {
                if (source instanceof EnumerablePropertySource) {
                    EnumerablePropertySource eSource = (EnumerablePropertySource) source;
                    for (String propertyName : eSource.getPropertyNames()) {
                        // Sources are visited in the environment's precedence order and the first
                        // value seen for a name is kept; a null value becomes the string "null".
                        if (Sm4Util.needHandle(propertyName) && !needDecryptMap.containsKey(propertyName)) {
                            needDecryptMap.put(propertyName, String.valueOf(eSource.getProperty(propertyName)));
                        }
                    }
                }
            });
            if (CollectionUtils.isEmpty(needDecryptMap)) {
                return;
            }
            decryptPropertyMap(needDecryptMap);
            configurableEnvironment
                    .getPropertySources()
                    .addFirst(new MapPropertySource("newMap", needDecryptMap));

            try {
                FileUtils.writeLines(
                        new File(String.format(CONFIG_DECRYPT_FILE, System.getProperty("spring.application.name"))),
                        configLineSet);
            } catch (Exception e) {
                // A failed write is only logged, and the decrypted property source stays in place.
                log.error("write config decrypt file exception:{}", e);
            }
            initialized = true;
        } else {
            isFirst = false;
        }
    }

    private void decryptPropertyMap(Map<String, Object> propertyMap) {
        if (CollectionUtils.isEmpty(propertyMap)) {
            return;
        }
        propertyMap.keySet().forEach(key -> {
            // Values are replaced under their existing keys, so the key set being iterated does
            // not change; the key is passed to Sm4Util.decrypt along with the value.
            propertyMap.put(key, Sm4Util.decrypt(key, String.valueOf(propertyMap.get(key))));
            configLineSet.add(key + "=" + propertyMap.get(key));
        });
    }
}
