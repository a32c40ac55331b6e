/*
 * Declares the simple and full provider metadata data IDs in DEFAULT_GROUP as config-center
 * sources through the framework annotation, both with refresh set to false.
 */
package com.zalmevel.custom.configcenter;

import com.zalmevel.framework.client.annotation.WeaverConfigCenter;

@WeaverConfigCenter(sources = {
        @WeaverConfigCenter.ConfigProperty(dataId = "weaver-metadata-dubbo-provider-simple.properties", group = "DEFAULT_GROUP", refresh = "false"),
        @WeaverConfigCenter.ConfigProperty(dataId = "weaver-metadata-dubbo-provider-full.properties", group = "DEFAULT_GROUP", refresh = "false")})
public class WeaverMetadataDubboProviderConfig {
}
