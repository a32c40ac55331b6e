package com.zalmevel.framework.remote.parser;

import com.zalmevel.framework.remote.entity.ServicePathDto;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * parser properties config
 */
public abstract class ParsePropertiesConfig {

    /**
     * gateway config
     */
    private static final Map<String, ServicePathDto> convertGatewayConfig = new ConcurrentHashMap<>();

    /**
     * set cache server path for rest
     * @param data
     */
    static void setConvertGatewayConfig(Map<String, ServicePathDto> data) {
        // Package-private; merges so stale keys stay until cleanConvertGatewayConfig runs, and
        // null keys or values throw.
        convertGatewayConfig.putAll(data);
    }

    /**
     * get proxy path for custom
     * @return
     */
    public static Map<String, ServicePathDto> getConvertGatewayConfig() {
        // The view is read-only but live, so it reflects later clears and merges.
        return Collections.unmodifiableMap(convertGatewayConfig);
    }

    /**
     * clean proxy cache after gateway file is change
     */
    public static void cleanConvertGatewayConfig() {
        // Readers see an empty map until the next merge repopulates it.
        convertGatewayConfig.clear();
    }
}
