/*
 * Declares the operations every config-center backend supplies: writing a map of key-value pairs
 * under a dataId, reading config back as a map or string, registering change listeners, direct
 * reads by server address, and single or batch updates. Two defaults are provided: a string read
 * that returns empty unless overridden, and encryption or decryption of content from a
 * secret-content request.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter;

import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;
import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.SecretContentRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.UpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.inner.util.EncryptUtil;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * ConfigCenterAdapter
 * 定义配置中心实现类的基础函数
 * <p>
 */
public interface ConfigCenterAdapter {
    /**
     * 添加或者修改配置
     *
     * @param dataId          配置文件的名称
     * @param propertyInfoMap key-value对应的Map
     */
    void addOrUpdateConfig(String dataId, Map<String, String> propertyInfoMap);

    /**
     * 从配置中心拉取配置
     *
     * @param dataId    配置id
     * @param namespace key-value存放的文件namespace
     * @return 返回key-value对应的Map，值全部为String类型
     */
    Map<String, String> getConfig(String dataId, String namespace);

    /**
     * 根据dataId从配置中心获取配置以string形式返回
     *
     * @param dataId
     * @return
     */
    default String getConfigStr(String dataId) {
        // Implementations that support raw string reads override this; otherwise callers always
        // get an empty string, never null.
        return "";
    }

    /**
     * 配置变更监听
     *
     * @param dataId
     * @param listener
     */
    void addListener(String dataId, ConfigCenterDataChangeListener listener);

    /**
     * 根据ip、port、namespace、获取配置  直连配置中心
     *
     * @param request
     * @return
     */
    String getConfigByServerAddress(GetConfigRequest request);

    /**
     * 根据ip、port、namespace、获取配置  直连配置中心
     *
     * @param request
     * @return
     */
    Map<String, String> getConfigMapByServerAddress(GetConfigRequest request);

    /**
     * 修改配置
     *
     * @param request
     */
    void updateConfig(UpdateConfigRequest request);

    /**
     * 批量修改配置
     *
     * @param request
     */
    void batchUpdateConfig(BatchUpdateConfigRequest request);

    /**
     * 构建加密信息
     *
     * @param secretContentRequest
     * @return
     */
    default String getEncryptContent(SecretContentRequest secretContentRequest) {
        // Only the secret mode, key, dataId, content and encrypt flag of the request are read.
        String secretKey = secretContentRequest.getSecretKey();
        String dataId = secretContentRequest.getDataId();
        String content = secretContentRequest.getContent();
        // MODE3 skips the key check entirely, so a blank key is passed through; any other mode,
        // including null, needs a non-blank key of exactly 16 characters, e.g. a 15-character key
        // falls to the exception.
        if (Objects.equals(secretContentRequest.getSecretMode(), ConfigCenterSecretModeEnum.MODE3) || (!StringUtils.isBlank(secretKey) && secretKey.length() == 16)) {
            // Passes content, the encrypt flag and the key to EncryptUtil.handleSm4Content and
            // returns its result unchanged.
            return EncryptUtil.handleSm4Content(content, secretContentRequest.isEncrypt(), secretKey);
        } else {
            // The dataId is put in the message so the failing config entry can be found.
            throw new RuntimeException(dataId + " secretKey长度必需为16位");
        }
    }

}
