/*
 * Caches, from the config-center data AUTO_OFFLINE_DATA_ID, a map from interface:version:group to
 * a service name, together with an auto-offline switch and a list of offline service names.
 * isOfflineService uses them to decide whether an interface belongs to a service marked offline.
 * Lookups load the data lazily, and a forced reload replaces the map and the list as whole objects
 * through volatile fields.
 */
package com.zalmevel.framework.common.metadata.dubbo;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class MetadataDubboRpcRelationClient {

    public static String AUTO_OFFLINE_DATA_ID = "weaver-auto-offline.properties";

    // interface:version:group 为key
    private static volatile Map<String, String> rpcRelationMap = new ConcurrentHashMap<>();

    // 记录下线服务名，应用名
    private static volatile List<String> offlineServiceList = new CopyOnWriteArrayList<>();

    // 自动下线功能，默认关闭
    private static volatile boolean autoOfflineEnabled = false;

    private static volatile boolean initialized = false;


    /**
     * Loading is attempted only while nothing has loaded yet; if the config is empty, initialized
     * stays false, so each lookup tries to load it again.
     */
    public static String getServiceByInterfaceInfo(String interfaceName, String version, String group) {
        if (!initialized && CollectionUtils.isEmpty(rpcRelationMap)) {
            initRpcRelationMap(false);
        }

        return rpcRelationMap.get(buildKey(interfaceName, version, group));
    }

    /**
     * A blank version or group becomes empty, so ("com.x.Foo", null, "g") gives "com.x.Foo::g".
     */
    private static String buildKey(String interfaceName, String version, String group) {
        if (StringUtils.isBlank(version)) {
            version = "";
        }

        if (StringUtils.isBlank(group)) {
            group = "";
        }

        return MessageFormat.format("{0}:{1}:{2}", interfaceName, version, group);
    }

    /**
     * Synchronized so that concurrent loads do not interleave, and a call that is not forced does
     * nothing once the map has entries.
     */
    public static synchronized void initRpcRelationMap(boolean forceFlag) {
        if (!CollectionUtils.isEmpty(rpcRelationMap) && !forceFlag) {
            return;
        }

        Map<String, String> configMap = ConfigCenterClient.getConfig(AUTO_OFFLINE_DATA_ID);

        // A missing or empty config leaves the cached state and the initialized flag unchanged.
        if (CollectionUtils.isEmpty(configMap)) {
            return;
        }
        String interfaceInfo = configMap.get("interface.relations");

        // The value is a JSON array whose objects are read through getI, getV, getG and getS; a
        // missing value yields an empty map.
        List<InterfaceInfo> interfaceInfoList = JSONObject.parseArray(interfaceInfo, InterfaceInfo.class);
        // The relations replace the whole map, so removed ones are dropped.
        Map<String, String> relations = new ConcurrentHashMap<>();
        if (interfaceInfoList != null) {
            for (InterfaceInfo info : interfaceInfoList) {
                relations.put(buildKey(info.getI(), info.getV(), info.getG()), info.getS());
            }
        }
        rpcRelationMap = relations;

        // The switch is on only for "true", ignoring case, and off when the key is missing.
        autoOfflineEnabled = Boolean.valueOf(configMap.get("auto.offline.enabled"));
        String offlineServiceInfo = configMap.get("offline.services");
        // Names are split on commas without trimming, so "a, b" stores " b".
        List<String> offlineServices = Arrays.asList(offlineServiceInfo == null ? new String[0] : offlineServiceInfo.split(","));
        offlineServiceList = new CopyOnWriteArrayList<>(offlineServices);

        initialized = true;
    }

    public static boolean isOfflineService(String interfaceName, String version, String group) {
        // The lookup runs first and may trigger a load; the result is true only when the switch is
        // on and the mapped service is in the offline list.
        String serviceName = getServiceByInterfaceInfo(interfaceName, version, group);
        if (!autoOfflineEnabled) {
            return false;
        }

        if (StringUtils.isBlank(serviceName)) {
            // 没有找到关联的服务
            return false;
        } else if (offlineServiceList.contains(serviceName)) {
            return true;
        }

        return false;
    }
}
