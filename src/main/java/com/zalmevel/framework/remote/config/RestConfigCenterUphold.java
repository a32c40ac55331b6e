/*
 * Holds config-center data ids and property keys used for REST routing and gateway configuration,
 * and writes the service path mapping entry. pushServicePathDataId stores a one-entry map under
 * SERVICE_PATH_EXT_DATA_ID through the static ConfigCenterClient.
 */
package com.zalmevel.framework.remote.config;

import com.google.common.collect.Maps;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;

import java.util.Map;

/**
 * Rest服务对于配置中心的处理
 */
public class RestConfigCenterUphold {

    /**
     * <p> 配置名称
     */
    public static final String SERVICE_PATH_EXT_DATA_ID = "weaver-metadata-service-path-ext.properties";

    public static final String CUSTOM_GATEWAY_DATA_ID = "weaver-gateway-custom-route.properties";

    public static final String GATE_WAY_DATA_ID = "weaver-gateway.properties";

    public static final String METADATA_SIMPLE_DATA_ID = "weaver-metadata-dubbo-provider-simple.properties";

    /**
     * These four are property keys inside the configuration data, unlike the data ids above, which
     * name whole configuration files.
     */
    public static final String GATE_WAY_CHANGE_KEY = "spring.cloud.gateway.routes";

    public static final String EXT_CHANGE_KEY = "weaver.service-path-ext.route";
    
    public static final String GATE_WAY_ROUTE_CHANGE_KEY = "spring.cloud.gateway.runtime.routes";
    
    public static final String GROUP_CHANGE_KEY = "weaver.services";


    public static void pushServicePathDataId(){
        // The map holds a single description entry, so it is sized for one; the call adds the data
        // id when absent or updates it otherwise.
        Map<String, String> data = Maps.newHashMapWithExpectedSize(1);
        data.put("weaver-custom-describe","服务名称与url映射关系维护");
        ConfigCenterClient.addOrUpdateConfig(SERVICE_PATH_EXT_DATA_ID, data);
    }

}
