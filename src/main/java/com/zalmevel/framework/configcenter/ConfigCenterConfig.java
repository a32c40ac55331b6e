/*
 * Holds the configuration-center settings that the loader fills from a JSON resource: global
 * key/value pairs, base and environment data-id lists, and per-type enable flags and custom values
 * keyed by type name. Lombok generates the accessors that the JSON parser and the callers use.
 */
package com.zalmevel.framework.configcenter;

import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterDataIds;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ConfigCenterConfig {
    static final String PREFIX = "weaver.framework.configcenter.";
    static final String ENABLED = "weaver.framework.configcenter.enabled";
    static final String TYPE = "weaver.framework.configcenter.type";
    static final String ADDRESS = "weaver.framework.configcenter.address";

    private Map<String, String> byGlobal = Collections.emptyMap();

    private List<ConfigCenterDataIds.ConfigCenterDataId> baseDataIds = Collections.emptyList();
    private List<ConfigCenterDataIds.ConfigCenterDataId> envDataIds = Collections.emptyList();

    private Map<String, ConfigCenterAdapterConfigByType> byType = Collections.emptyMap();

    public boolean enabled() {
        // Boolean.valueOf is true only for "true" in any case; a missing key gives false.
        return Boolean.valueOf(getByGlobal().get(ENABLED));
    }

    public String getConfigCenterType() {
        return getByGlobal().get(TYPE);
    }

    public ConfigCenterAdapterConfigByType getCurrentConfigByType() {
        // Returns null for an unknown type; the loader rejects that case before callers get here.
        return getByType().get(getConfigCenterType());
    }

    @Data
    public static class ConfigCenterAdapterConfigByType {
        private Map<String, String> enables = Collections.emptyMap();
        private Map<String, String> customs = Collections.emptyMap();
    }
}
