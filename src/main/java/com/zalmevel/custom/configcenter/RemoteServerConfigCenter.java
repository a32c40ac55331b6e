/*
 * Lists four properties data ids as sources on the WeaverConfigCenter annotation; the class body
 * is empty, so the annotation carries all of its meaning.
 */
package com.zalmevel.custom.configcenter;

import com.zalmevel.framework.client.annotation.WeaverConfigCenter;

@WeaverConfigCenter(sources = { @WeaverConfigCenter.ConfigProperty(dataId = "weaver-metadata-dubbo-provider-simple.properties"),
        @WeaverConfigCenter.ConfigProperty(dataId = "weaver-metadata-service-path-ext.properties"),
        @WeaverConfigCenter.ConfigProperty(dataId = "weaver-gateway-custom-route.properties"),
        @WeaverConfigCenter.ConfigProperty(dataId = "weaver-gateway.properties") })
public class RemoteServerConfigCenter {

}
