/*
 * Once the application has started, registers a config-center listener on the auto-offline data id
 * that forces a full reload of the relation cache on each change. The bean is created unless
 * weaver.framework.configcenter.enabled is set to something other than true.
 */
package com.zalmevel.framework.common.metadata.dubbo;

import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterDataChangeListener;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "weaver.framework.configcenter.enabled", havingValue = "true", matchIfMissing = true)
public class MetadataDubboRpcRelationRunner implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(MetadataDubboRpcRelationRunner.class);

    @Override
    public void run(ApplicationArguments args) {
        ConfigCenterClient.addListener(MetadataDubboRpcRelationClient.AUTO_OFFLINE_DATA_ID, new ConfigCenterDataChangeListener() {
            @Override
            public void onChange(Map<String, String> propertyMap) {
                // The pushed property map is ignored, and the reload fetches the config afresh
                // through ConfigCenterClient.getConfig.
                MetadataDubboRpcRelationClient.initRpcRelationMap(true);
            }
        });
    }
}
