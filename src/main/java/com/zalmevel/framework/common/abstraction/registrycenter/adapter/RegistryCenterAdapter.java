/*
 * Contract for registry-center hooks that take a map of custom settings, with an overridable
 * filter over service instances.
 */
package com.zalmevel.framework.common.abstraction.registrycenter.adapter;

import java.util.Collection;
import java.util.Map;

/**
 * 将注册中心的相关属性放入到Spring的Environment中
 *
 */
public interface RegistryCenterAdapter {
    /**
     * The two %s slots take the host first and then the port.
     */
    String HEALTH_URL_TEMPLATE = "http://%s:%s/sapi/framework/health";

    void handle(Map<String, String> customMap);

    /**
     * 过滤服务实例方法,默认不过滤，全部返回
     * @param serviceInstances 服务实例列表
     * @return 过滤后的服务实例列表
     */
    default Collection withHealthyServiceInstances(Collection serviceInstances) {
        return serviceInstances;
    }
}
