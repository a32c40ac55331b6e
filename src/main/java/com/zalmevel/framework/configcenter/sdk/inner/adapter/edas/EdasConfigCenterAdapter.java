/*
 * Reads and writes properties-style configuration through Alibaba Cloud SDK common requests. Every
 * write first fetches the current content with a GET, then sends a POST when that content is blank
 * and a PUT otherwise, and throws a RuntimeException unless the reply code is "OK".
 * addOrUpdateConfig merges properties into the existing text and skips the write when nothing
 * changes, while updateConfig sends the given content whole and then calls
 * UpdateTimeCheckUtil.addUpdateInfo. Clients come from EdasUtil: the default client, or one cached
 * per address, namespace and credentials.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.edas;

import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.MethodType;
import com.zalmevel.framework.configcenter.sdk.client.models.BaseConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.UpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapter;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterDataChangeListener;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.edas.models.ResponseData;
import com.zalmevel.framework.configcenter.sdk.inner.util.CollectionUtils;
import com.zalmevel.framework.configcenter.sdk.inner.util.EncryptUtil;
import com.zalmevel.framework.configcenter.sdk.inner.util.PropertiesUtil;
import com.zalmevel.framework.configcenter.sdk.inner.util.UpdateTimeCheckUtil;

import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdasConfigCenterAdapter implements ConfigCenterAdapter {
    private static final Logger log = LoggerFactory.getLogger(EdasConfigCenterAdapter.class);
    /**
     * getContent compares ClientException error codes with this value and returns an empty string
     * on a match, so a missing dataId reads as blank content and the next write becomes a POST.
     */
    private static String CONFIGURATION_NOT_EXIST = "ConfigurationNotExists";

    @Override
    @SneakyThrows
    public void addOrUpdateConfig(String dataId, Map<String, String> propertyInfoMap) {
        // The no-argument client and the two-argument request both use defaults: the configured
        // address, the default group and the configured namespace.
        DefaultAcsClient acsClient = EdasUtil.getAcsClient();
        CommonRequest commonRequest = EdasUtil.buildRequest(dataId, MethodType.GET);
        // 查询当前内容，并拼接最新内容
        String content = getContent(acsClient, commonRequest);
        // The merge result is compared with the current text so that unchanged properties cause no
        // remote write.
        String newContent = PropertiesUtil.handleContent(content, propertyInfoMap);
        if (Objects.equals(content, newContent)) {
            log.info("dataId:" + dataId + " content not change");
            return;
        }
        UpdateConfigRequest updateConfigRequest = new UpdateConfigRequest();
        updateConfigRequest.setDataId(dataId);
        updateConfigRequest.setConfigInfoStr(newContent);
        // The write request takes NamespaceId from this request object, so the namespace must be
        // set here to match the namespace the GET read from.
        updateConfigRequest.setNamespace(ConfigCenterAdapterConfig.getConfig().getConfigNamespace());
        CommonRequest updateRequest = buildRequest(updateConfigRequest, content, dataId);
        createOrUpdateDataId(updateRequest, acsClient);
    }

    @Override
    @SneakyThrows
    public Map<String, String> getConfig(String dataId, String propertyKey) {
        DefaultAcsClient acsClient = EdasUtil.getAcsClient();
        CommonRequest commonRequest = EdasUtil.buildRequest(dataId, MethodType.GET);
        String content = getContent(acsClient, commonRequest);
        return PropertiesUtil.parseContentToMap(content, propertyKey);
    }

    @Override
    public void addListener(String dataId, ConfigCenterDataChangeListener listener) {

    }

    @Override
    @SneakyThrows
    public String getConfigByServerAddress(GetConfigRequest request) {
        // This check runs before each read of a dataId, while updateConfig calls addUpdateInfo
        // after each successful write.
        UpdateTimeCheckUtil.checkUpdateTime(request.getDataId());
        DefaultAcsClient acsClient = EdasUtil.getAcsClient(request);
        CommonRequest commonRequest = EdasUtil.buildRequest(request, request.getDataId(), MethodType.GET);
        return getContent(acsClient, commonRequest);
    }

    @Override
    public Map<String, String> getConfigMapByServerAddress(GetConfigRequest request) {
        String content = getConfigByServerAddress(request);
        // updateConfig/batchUpdateConfig encrypt the content whole: decrypt it before it is split into keys
        return PropertiesUtil.parseContentToMap(EncryptUtil.handleSm4Content(content, false, request.getSecretKey()), request.getPropertyKey());
    }

    @Override
    @SneakyThrows
    public void updateConfig(UpdateConfigRequest request) {
        DefaultAcsClient acsClient = EdasUtil.getAcsClient(request);
        // 查询当前内容
        CommonRequest commonRequest = EdasUtil.buildRequest(request, request.getDataId(), MethodType.GET);
        // The current content is used only to choose POST or PUT; the request's configInfoStr
        // replaces the stored text whole.
        String content = getContent(acsClient, commonRequest);
        CommonRequest updateRequest = buildRequest(request, content, request.getDataId());
        createOrUpdateDataId(updateRequest, acsClient);
        // This is reached only after a successful write, because createOrUpdateDataId throws on
        // any code other than "OK".
        UpdateTimeCheckUtil.addUpdateInfo(request.getDataId());
    }

    @Override
    public void batchUpdateConfig(BatchUpdateConfigRequest request) {
        // A null or empty map writes nothing.
        if (CollectionUtils.isEmpty(request.getDataIdConfigStrMap())) {
            return;
        }
        request.getDataIdConfigStrMap().forEach((k, v) -> {
            // Each entry is written independently. An exception that survives the retry leaves
            // forEach, so entries after it are not written.
            UpdateConfigRequest updateConfigRequest = request.buildUpdateConfigRequest(request, k);
            retryUpdateConfig(updateConfigRequest);
        });
    }

    /**
     * The update is tried at most twice. Each attempt repeats the GET, so the second try picks
     * POST or PUT again from fresh content. A second failure goes to the caller.
     */
    private void retryUpdateConfig(UpdateConfigRequest request) {
        try {
            updateConfig(request);
        } catch (Exception e) {
            log.error("updateConfig failed! request:" + request.toString() + " exception:{}", e);
            updateConfig(request);
        }
    }

    @SneakyThrows
    private void createOrUpdateDataId(CommonRequest request, DefaultAcsClient acsClient) {
        CommonResponse updateResponse = acsClient.getCommonResponse(request);
        ResponseData responseData = JSONObject.parseObject(updateResponse.getData(), ResponseData.class);
        if (!Objects.equals("OK", responseData.getCode())) {
            // The message includes the query parameters (DataId, Group, NamespaceId and, for
            // writes, Content) along with the server's message.
            throw new RuntimeException(request.getQueryParameters().toString() + " " + responseData.getMessage());
        }
    }

    private CommonRequest buildRequest(BaseConfigRequest request, String content, String dataId){
        CommonRequest updateRequest;
        // Blank covers the empty string that getContent returns for a missing configuration, so
        // the first write of a new dataId is a POST.
        if (StringUtils.isBlank(content)) {
            // 新增dataId
            updateRequest = EdasUtil.buildRequest(request, dataId, MethodType.POST);
        } else {
            // 修改dataId
            updateRequest = EdasUtil.buildRequest(request, dataId, MethodType.PUT);
        }
        return updateRequest;
    }

    private String getContent(DefaultAcsClient acsClient,CommonRequest commonRequest) throws ClientException {
        try {
            CommonResponse response = acsClient.getCommonResponse(commonRequest);
            ResponseData responseData = JSONObject.parseObject(response.getData(), ResponseData.class);
            // Carriage returns are stripped so that CRLF text compares equal to LF text, e.g.
            // "a=1\r\nb=2" becomes "a=1\nb=2".
            return responseData.getConfiguration().getContent().replace("\r", "");
        }catch (ClientException e){
            if(Objects.equals(e.getErrCode(), CONFIGURATION_NOT_EXIST)){
                return "";
            }
            // Any other client error reaches the caller unchanged.
            throw e;
        }
    }
}
