package com.zalmevel.custom.configcenter;

import com.zalmevel.framework.client.annotation.WeaverConfigCenter;

/**
 * 服务治理/灰度/集中式配置中心
 */
@WeaverConfigCenter(sources = @WeaverConfigCenter.ConfigProperty(dataId = "weaver-common-serviceroute.properties", refresh = "true"))
public class SgRouteConfigCenter {
}
