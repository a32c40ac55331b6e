/*
 * Registers weaver-limit.properties from DEFAULT_GROUP as a refreshable config-center source
 * through an annotation on an empty class.
 */
package com.zalmevel.custom.configcenter;

import com.zalmevel.configcenter.custom.WeaverConfigCenter;

@WeaverConfigCenter(sources = @WeaverConfigCenter.ConfigProperty(
        dataId = "weaver-limit.properties",
        group = "DEFAULT_GROUP",
        refresh = "true"))
public class ServiceGovernanceLimitConfigCenter {
}
