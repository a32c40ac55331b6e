/*
 * Names the config to replace and carries its new content.
 */
package com.zalmevel.framework.configcenter.sdk.client.models;

import lombok.Data;

/**
 * 直连配置中心修改配置的参数
 */
@Data
public class UpdateConfigRequest extends BaseConfigRequest {
    private String dataId;
    /**
     * 配置的全部内容（properties格式）
     */
    private String configInfoStr;
}
