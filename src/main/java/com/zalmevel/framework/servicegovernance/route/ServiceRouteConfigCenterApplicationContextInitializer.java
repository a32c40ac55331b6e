/*
 * Loads the service-route properties from the config center into ServiceRouteClient once per JVM.
 * It keeps them current by registering a listener that re-applies every pushed property map. Both
 * flags are static, so every instance of the initializer shares them.
 */
package com.zalmevel.framework.servicegovernance.route;

import com.zalmevel.framework.common.constant.ApplicationContextInitializerOrder;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.util.CollectionUtils;

public class ServiceRouteConfigCenterApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>,
        Ordered {

    private final static Logger log = LoggerFactory.getLogger(ServiceRouteConfigCenterApplicationContextInitializer.class);

    private static volatile boolean initialized;

    private static volatile boolean handled;

    private static final String DATA_ID = "weaver-common-serviceroute.properties";

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // The first call only sets this flag, and loading happens on the second call to
        // initialize.
        if (!initialized) {//首次调用直接跳过
            initialized = true;
            return;
        }

        if (handled) {
            return;
        }

        // handled is set even when the config center is unavailable, so later calls do not retry.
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
        ConfigCenterClient.addListener(DATA_ID, (propertyMap) -> {
            init(propertyMap);
        });
    }

    /**
     * synchronized stops the initial load and listener pushes from applying at the same time on
     * this instance. Empty maps are ignored, so an empty push keeps the current settings.
     */
    private synchronized void init(Map<String, String> configCenterDataMap) {
        if (!CollectionUtils.isEmpty(configCenterDataMap)) {
            ServiceRouteClient.init(configCenterDataMap);
        }
    }

    @Override
    public int getOrder() {
        return ApplicationContextInitializerOrder.SERVICE_ROUTE_CONFIG_CENTER;
    }
}
