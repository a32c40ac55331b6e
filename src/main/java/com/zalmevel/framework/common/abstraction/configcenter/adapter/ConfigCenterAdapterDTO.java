/*
 * Bundles the custom settings map, the Spring Environment and the grouped data ids that one
 * adapter call receives.
 */
package com.zalmevel.framework.common.abstraction.configcenter.adapter;

import java.util.Map;

import org.springframework.core.env.Environment;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ConfigCenterAdapterDTO {
    private Map<String, String> customMap;
    private Environment env;
    private ConfigCenterDataIds dataIds;

}
