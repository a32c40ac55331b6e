package com.zalmevel.framework.remote.config;

import com.google.common.collect.Maps;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;
import com.zalmevel.framework.remote.parser.GateWayPropertiesParser;
import com.zalmevel.framework.remote.ribbon.balancer.QueryServiceClientImpl;
import lombok.SneakyThrows;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * custom config center manage
 */
public abstract class CustomConfigCenterManage {

    /**
     * Public so other classes can refer to the data id that pushServicePathData writes.
     */
    public final static String SERVICE_PATH_EXT_DATA_ID = "weaver-metadata-service-path-ext.properties";

    /**
     * gateway data id
     */
    private final static String GATE_WAY_DATA_ID = "weaver-gateway.properties";

    /**
     * weaver data id
     */
    private final static String WEAVER_DATA_ID = "weaver.properties";

    /**
     * service path cache
     */
    private static final Map<String, Object> serverPathPair = new ConcurrentHashMap<>();

    /**
     * push custom data id
     */
    public static void pushServicePathData() {
        // Sized for one entry because the pushed config holds only the single descriptive key
        // below.
        Map<String, String> dataMap = Maps.newHashMapWithExpectedSize(1);
        dataMap.put("weaver-custom-describe", "服务名称与url映射关系维护");

        // Creates the data id on first call and overwrites its content on later calls.
        ConfigCenterClient.addOrUpdateConfig(SERVICE_PATH_EXT_DATA_ID, dataMap);
    }

    /**
     * set cache service path
     * @param data
     */
    public static void setServicePath(Map<String, Object> data) {
        // Merges into the cache: keys missing from data are kept, and ConcurrentHashMap throws
        // NullPointerException on a null key or value.
        serverPathPair.putAll(data);
    }

    /**
     * get pathPair
     * @return
     */
    public static Map<String, Object> getServicePath() {
        // Returns the live cache, not a copy, so changes by callers are shared.
        return serverPathPair;
    }

    /**
     * add data change listeners
     */
    public static void cleanPathCacheOfListener() {
        // Both data ids use one handler, so a change to either clears the path cache and re-parses
        // the gateway config.
        ConfigCenterClient.addListener(GATE_WAY_DATA_ID, CustomConfigCenterManage::onChangeGateWayPathCache);
        ConfigCenterClient.addListener(WEAVER_DATA_ID, CustomConfigCenterManage::onChangeGateWayPathCache);
    }

    /**
     * clean all path cache and parse gateway config again
     * @param map
     */
    @SneakyThrows
    private static void onChangeGateWayPathCache(Map<String, String> map) {
        //clean path cache.
        QueryServiceClientImpl.cleanPathCache();

        //parse gateway config properties.
        if (null != RemoteServiceSpringContextHolder.getApplicationContext()) {
            // wait 2s before parsing
            Thread.sleep(2000l);

            // Runs on the listener's thread after a 2000 ms sleep. Without an application context
            // only the cache is cleared. @SneakyThrows lets InterruptedException escape unchecked.
            GateWayPropertiesParser gateWayPropertiesParser =
                    RemoteServiceSpringContextHolder.getBean("gateWayPropertiesParser", GateWayPropertiesParser.class);

            gateWayPropertiesParser.doParse();
        }
    }
}
