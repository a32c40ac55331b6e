/*
 * Names one properties data id as a config source through the WeaverConfigCenter annotation; the
 * class itself has no members.
 */
package com.zalmevel.custom.configcenter;

import com.zalmevel.framework.client.annotation.WeaverConfigCenter;

@WeaverConfigCenter(sources = {
        @WeaverConfigCenter.ConfigProperty(dataId = "weaver-common-security-inner-token.properties")
})
public class WeaverCommonContextConfigCenter {
}
