/*
 * Contract for a hook that takes one bundled config-center request and acts on it.
 */
package com.zalmevel.framework.common.abstraction.configcenter.adapter;

/**
 * 将配置中心的相关配置信息放入到Spring的Environment中
 *
 */
public interface ConfigCenterAdapter {

    void handle(ConfigCenterAdapterDTO dto);

}
