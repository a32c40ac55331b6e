/*
 * Describes one service instance in the registry: its kind, ids, address and a string metadata
 * map. The map is created on the first addMetadata, and the Dubbo port is read from it.
 */
package com.zalmevel.framework.registrycenter.sdk.client;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 注册中心中的一个服务实例
 */
@Data
public class Instance {

    /**
     * 元数据中 Dubbo 协议端口的 key
     */
    private static final String RPC_PORT_KEY = "dubbo.protocols.dubbo.port";

    private ServiceType serviceType;

    private String serviceId;

    private String instanceId;

    private String ip;

    private int port;

    private Map<String, String> metadata;

    public String getMetadataValue(String key) {
        // Returns null both for a missing key and when no metadata has been added.
        return metadata == null ? null : metadata.get(key);
    }

    public void addMetadata(String key, String value) {
        if (metadata == null) {
            metadata = new HashMap<>(4);
        }
        metadata.put(key, value);
    }

    /**
     * Dubbo 协议端口（元数据 dubbo.protocols.dubbo.port），没有时为 0
     */
    public int getRpcPort() {
        // NumberUtils.toInt gives 0 for a missing or non-numeric value, such as "abc".
        return NumberUtils.toInt(getMetadataValue(RPC_PORT_KEY));
    }
}
