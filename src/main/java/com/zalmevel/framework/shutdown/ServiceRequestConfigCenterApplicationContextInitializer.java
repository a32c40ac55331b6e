/*
 * Loads the service-request settings from the config center into ServiceRequestAPI and keeps them
 * current through a change listener. The static flags make the work happen at most once per class
 * loader. The first initialize call only marks initialized, the second does the load, and later
 * calls return at once.
 */
package com.zalmevel.framework.shutdown;

import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.CollectionUtils;

public class ServiceRequestConfigCenterApplicationContextInitializer
        implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private static final Logger log = LoggerFactory.getLogger(ServiceRequestConfigCenterApplicationContextInitializer.class);

    private static volatile boolean initialized = false;
    private static volatile boolean handled = false;


    private static final String DATA_ID = "weaver.properties";

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // The first call in the class loader only sets this flag and does nothing else.
        if (!initialized) {
            initialized = true;
            return;
        }
        if (handled) {
            return;
        }
        // An unavailable config center is marked handled as well, so no later call retries it.
        if (!ConfigCenterClient.configCenterIsAvailable()) {
            handled = true;
            return;
        }

        init();

        handled = true;
    }



    private void init() {
        Map<String, String> config = ConfigCenterClient.getConfig(DATA_ID);
        init(config);
        // Initial values are applied before the listener is registered; each later change runs
        // through the same path.
        ConfigCenterClient.addListener(DATA_ID, propertyMap -> init(propertyMap));
    }

    /**
     * Synchronized on this instance, so the initial load and the listener callbacks apply one map
     * at a time. Empty maps are ignored rather than treated as clears.
     */
    private synchronized void init(Map<String, String> configCenterDataMap) {
        if (CollectionUtils.isEmpty(configCenterDataMap)) {
            return;
        }
        ServiceRequestAPI.update(configCenterDataMap);
    }
}
