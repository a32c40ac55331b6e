/*
 * Adds the data id, an optional key and the center type to the shared request fields.
 */
package com.zalmevel.framework.configcenter.sdk.client.models;

import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterTypeEnum;

import lombok.Data;

/**
 * 直连配置中心读取配置的参数
 */
@Data
public class GetConfigRequest extends BaseConfigRequest {
    /**
     * Names the config to read.
     */
    private String dataId;
    /**
     * 只读取的配置项，为空时读取全部
     */
    private String propertyKey;
    /**
     * 配置中心类型
     */
    private ConfigCenterTypeEnum configCenterType;
}
