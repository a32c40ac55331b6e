package com.zalmevel.framework.configcenter.sdk.inner.adapter;

import java.util.Map;

/**
 * ConfigCenterDataChangeListener
 * 配置变更监听 回调函数
 * <p>
 */
public interface ConfigCenterDataChangeListener {
    /**
     * 回调函数
     * @param properties 变更后的配置内容
     */
    void onChange(Map<String, String> properties);
}
