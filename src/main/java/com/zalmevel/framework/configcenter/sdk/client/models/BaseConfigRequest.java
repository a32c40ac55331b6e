/*
 * Shared connection settings for direct config-center requests, with Lombok accessors, equals and
 * hashCode.
 */
package com.zalmevel.framework.configcenter.sdk.client.models;

import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;

import lombok.Data;

/**
 * 直连配置中心请求的公共参数；为空的项使用当前配置中心的配置
 */
@Data
public class BaseConfigRequest {
    /**
     * 配置中心地址
     */
    private String serverAddress;
    /**
     * 命名空间
     */
    private String namespace;
    /**
     * 分组
     */
    private String group;
    /**
     * Login name for the target config center.
     */
    private String username;
    /**
     * Password paired with username, kept exactly as set.
     */
    private String password;
    /**
     * 地域id（edas）
     */
    private String regionId;
    /**
     * 加密的密钥，为空时不改变当前的加密方式
     */
    private String secretKey;
    /**
     * 加密模式
     */
    private ConfigCenterSecretModeEnum secretMode;
}
