/*
 * Batch form of an update request: a map from dataId to content string on top of
 * BaseConfigRequest's connection and secret fields, with a helper that builds a single-dataId
 * UpdateConfigRequest from it.
 */
package com.zalmevel.framework.configcenter.sdk.client.models;

import java.util.Map;

import lombok.Data;

/**
 * 批量更新配置中心request
 *
 */
@Data
public class BatchUpdateConfigRequest extends BaseConfigRequest {

    /**
     * 更新的内容Map，dataId和对应的内容串
     */
    private Map<String,String> dataIdConfigStrMap;

    /**
     * 构建单次更新的request
     * @param request
     * @param dataId
     * @return
     */
    public UpdateConfigRequest buildUpdateConfigRequest(BatchUpdateConfigRequest request, String dataId){
        // Reads every value from the request argument, not from this instance; a dataId missing
        // from the map gives a null configInfoStr.
        UpdateConfigRequest updateConfigRequest = new UpdateConfigRequest();
        updateConfigRequest.setGroup(request.getGroup());
        updateConfigRequest.setNamespace(request.getNamespace());
        updateConfigRequest.setConfigInfoStr(request.getDataIdConfigStrMap().get(dataId));
        updateConfigRequest.setDataId(dataId);
        updateConfigRequest.setSecretKey(request.getSecretKey());
        updateConfigRequest.setServerAddress(request.getServerAddress());
        updateConfigRequest.setUsername(request.getUsername());
        updateConfigRequest.setPassword(request.getPassword());
        return updateConfigRequest;
    }
}
