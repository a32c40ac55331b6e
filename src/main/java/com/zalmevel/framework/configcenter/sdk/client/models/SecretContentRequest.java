package com.zalmevel.framework.configcenter.sdk.client.models;

import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;

import lombok.Data;

/**
 * 读取加密内容参数封装类
 *
 */
@Data
public class SecretContentRequest {
    /**
     * 数据的dataId、appName、key
     */
    private String dataId;
    /**
     * 加密的内容
     */
    private String content;
    /**
     * 加密的密钥
     */
    private String secretKey;
    /**
     * true加密，false解密
     *
     */
    private boolean encrypt;
    /**
     * 加密模式
     */
    private ConfigCenterSecretModeEnum secretMode;

}
