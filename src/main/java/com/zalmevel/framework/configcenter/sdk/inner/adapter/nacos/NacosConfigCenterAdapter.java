/*
 * Implements the config-center adapter on the Nacos client. Each operation gets a ConfigService
 * from NacosUtil, either the shared default or one cached per server, namespace and credentials.
 * Reads go through getContent, and properties text is parsed by handlePropertyInfo. Writes publish
 * whole documents as type "properties"; addOrUpdateConfig merges keys into the stored text first.
 * The listeners list is the shared state: addListener registers one Nacos listener per dataId, and
 * that listener fans each push out to every wrap stored for the dataId.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.nacos;

import cn.hutool.core.date.DateTime;

import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.common.utils.MD5Utils;
import com.google.common.collect.Lists;
import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.UpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapter;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterDataChangeListener;
import com.zalmevel.framework.configcenter.sdk.inner.constant.ConfigCenterSdkConstants;
import com.zalmevel.framework.configcenter.sdk.inner.util.CollectionUtils;
import com.zalmevel.framework.configcenter.sdk.inner.util.EncryptUtil;
import com.zalmevel.framework.configcenter.sdk.inner.util.PropertiesUtil;
import com.zalmevel.framework.configcenter.sdk.inner.util.UpdateTimeCheckUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NacosConfigCenterAdapter implements ConfigCenterAdapter {
    private static final Logger log = LoggerFactory.getLogger(NacosConfigCenterAdapter.class);
    /**
     * Copy-on-write so the Nacos callback can iterate while addListener appends; it holds every
     * registered wrap, and several wraps may share a dataId.
     */
    private final CopyOnWriteArrayList<NacosManagerListenerWrap> listeners = Lists.newCopyOnWriteArrayList();

    @Override
    @SneakyThrows
    public void addOrUpdateConfig(String dataId, Map<String, String> propertyInfoMap) {
        ConfigService configService = NacosUtil.getNacosConfigService();
        String content = getContent(configService, dataId, NacosUtil.getGroup(null));
        String newContent = PropertiesUtil.handleContent(content, propertyInfoMap);
        // The merged text is compared with the stored text, so a publish happens only when the
        // merge changed something; an unchanged document is just logged.
        if (!Objects.equals(content, newContent)) {
            // Publishes to the adapter's configured group, the same group getGroup(null) resolved
            // for the read; a false result becomes a RuntimeException.
            boolean flag = configService.publishConfig(dataId, ConfigCenterAdapterConfig.getConfig().getConfigGroup(), newContent, "properties");
            if (!flag) {
                throw new RuntimeException("nacos publish config failed! dataId:" + dataId);
            }
            log.info("updateTime:{} dataId:{} md5:{} old size:{} new size:{}", DateTime.now(), dataId, MD5Utils.md5Hex(newContent, "UTF-8"), StringUtils.isBlank(content) ? 0 : content.length(), newContent.length());
        } else {
            log.info("dataId:" + dataId + " content not change");
        }
    }

    @Override
    @SneakyThrows
    public Map<String, String> getConfig(String dataId, String propertyKey) {
        ConfigService configService = NacosUtil.getNacosConfigService();
        String content = getContent(configService, dataId, NacosUtil.getGroup(null));
        return handlePropertyInfo(content, propertyKey);
    }

    @Override
    @SneakyThrows
    public String getConfigStr(String dataId) {
        ConfigService configService = NacosUtil.getNacosConfigService();
        return getContent(configService, dataId, NacosUtil.getGroup(null));
    }

    @Override
    @SneakyThrows
    public String getConfigByServerAddress(GetConfigRequest request) {
        // Keyed by dataId, this pairs with UpdateTimeCheckUtil.addUpdateInfo, which updateConfig
        // calls only after a successful publish.
        UpdateTimeCheckUtil.checkUpdateTime(request.getDataId());
        ConfigService configService = NacosUtil.getNacosConfigService(request.getServerAddress(), request.getNamespace(), request.getUsername(), request.getPassword());
        return getContent(configService, request.getDataId(), NacosUtil.getGroup(request.getGroup()));
    }

    @Override
    @SneakyThrows
    public void updateConfig(UpdateConfigRequest request) {
        ConfigService configService = NacosUtil.getNacosConfigService(request.getServerAddress(), request.getNamespace(), request.getUsername(), request.getPassword());
        // The request's text replaces the whole stored document, with no merge and no comparison
        // against the current content.
        boolean publishConfigResult = configService.publishConfig(request.getDataId(), NacosUtil.getGroup(request.getGroup()), request.getConfigInfoStr(), "properties");
        if (!publishConfigResult) {
            throw new RuntimeException("nacos publish config failed! dataId:" + request.getDataId() + " serverAddress:" + request.getServerAddress());
        }
        UpdateTimeCheckUtil.addUpdateInfo(request.getDataId());
    }

    @Override
    public void batchUpdateConfig(BatchUpdateConfigRequest request) {
        if (CollectionUtils.isEmpty(request.getDataIdConfigStrMap())) {
            return;
        }
        // Entries are published in map order with one retry each; a second failure throws out of
        // forEach, so the entries after it are not published.
        request.getDataIdConfigStrMap().forEach((k, v) -> {
            UpdateConfigRequest updateConfigRequest = request.buildUpdateConfigRequest(request, k);
            retryUpdateConfig(updateConfigRequest);
        });
    }

    /**
     * Makes at most two attempts: the first failure is logged, and the second propagates to the
     * caller.
     */
    private void retryUpdateConfig(UpdateConfigRequest request) {
        try {
            updateConfig(request);
        } catch (Exception e) {
            log.error("updateConfig failed! request:" + request.toString() + " exception:{}", e);
            updateConfig(request);
        }
    }

    /**
     * Turns properties text into a map. Blank content gives an empty map. For
     * "a=1\n#b=2\n\nnote\nc=3\na=4" the lines kept are "a=1", "c=3" and "a=4"; the comment, the
     * blank line and the line without '=' are dropped. With no filter all three are put in order,
     * so the later "a" replaces the earlier one. With filter "a" the loop stops at the first match
     * and returns only the entry from "a=1".
     */
    private Map<String, String> handlePropertyInfo(String content, String filterPropertyName) {
        if (StringUtils.isBlank(content)) {
            return new HashMap<>();
        }
        // Splits on "\n" only; getContent has already removed "\r", so CRLF text still yields
        // clean lines.
        List<String> propertyInfoList = Arrays.asList(content.split("\n"));
        propertyInfoList = propertyInfoList.stream().filter(v -> StringUtils.isNotBlank(v) && !v.startsWith("#") && v.contains("=")).collect(Collectors.toList());
        Map<String, String> resultMap = new HashMap<>(propertyInfoList.size());
        for (String v : propertyInfoList) {
            String propertyName = PropertiesUtil.getPropertyName(v);
            if (StringUtils.isEmpty(filterPropertyName)) {
                resultMap.put(propertyName, PropertiesUtil.getPropertyValue(v));
            } else {
                if (Objects.equals(filterPropertyName, propertyName)) {
                    resultMap.put(propertyName, PropertiesUtil.getPropertyValue(v));
                    break;
                }
            }
        }
        return resultMap;
    }

    @Override
    @SneakyThrows
    public Map<String, String> getConfigMapByServerAddress(GetConfigRequest request) {
        UpdateTimeCheckUtil.checkUpdateTime(request.getDataId());
        ConfigService configService = NacosUtil.getNacosConfigService(request.getServerAddress(), request.getNamespace(), request.getUsername(), request.getPassword());
        String content = getContent(configService, request.getDataId(), NacosUtil.getGroup(request.getGroup()));
        // updateConfig/batchUpdateConfig encrypt the content whole: decrypt it before it is split into keys
        return handlePropertyInfo(EncryptUtil.handleSm4Content(content, false, request.getSecretKey()), request.getPropertyKey());
    }

    @Override
    @SneakyThrows
    public void addListener(String dataId, ConfigCenterDataChangeListener listener) {
        // Rejects a blank dataId before any config service is obtained.
        if (StringUtils.isBlank(dataId)) {
            throw new RuntimeException("dataId不能为空！");
        }
        ConfigService configService = NacosUtil.getNacosConfigService();
        // Guards the check and the append together, so two concurrent calls for the same new
        // dataId don't both register a Nacos listener.
        synchronized (this) {
            if (!listenerIsExist(dataId)) {
                configService.addListener(dataId, ConfigCenterAdapterConfig.getConfig().getConfigGroup(), new Listener() {
                    @Override
                    public void receiveConfigInfo(String configInfo) {
                        // Delivers to every wrap stored for this dataId, including wraps added
                        // after the Nacos listener was registered.
                        NacosConfigCenterAdapter.this.listeners.stream().filter(v -> Objects.equals(dataId, v.getDataId())).forEach(wrap -> {
                            // lastContent starts null, so the first non-null push reaches each
                            // wrap; a later push identical to the last one delivered is skipped
                            // for that wrap.
                            if (Objects.equals(configInfo, wrap.getLastContent())) {
                                return;
                            }
                            Map<String, String> configMap = NacosConfigCenterAdapter.this.handlePropertyInfo(configInfo, null);
                            EncryptUtil.parsePropertyInfoMap(configMap, false, null, false);
                            wrap.getConfigCenterDataChangeListener().onChange(configMap);
                            // Recorded only after onChange returns, so a push whose handler throws
                            // is not remembered and the same content will be delivered again.
                            wrap.setLastContent(configInfo);
                        });
                    }

                    @Override
                    public Executor getExecutor() {
                        // Returning null supplies no executor, so receiveConfigInfo runs on the
                        // Nacos client's notifying thread.
                        return null;
                    }
                });
            }
            NacosManagerListenerWrap wrap = new NacosManagerListenerWrap(dataId, listener);
            // A wrap is built on every call; addIfAbsent skips it only if an equal wrap exists,
            // with equality from Lombok over dataId, listener and lastContent.
            listeners.addIfAbsent(wrap);
        }
    }

    private boolean listenerIsExist(String dataId) {
        // True when any wrap, for any listener, already uses this dataId.
        return listeners.stream().filter(v -> Objects.equals(dataId, v.getDataId())).count() > 0;
    }

    private String getContent(ConfigService configService, String dataId, String group) throws NacosException {
        try {
            // NACOS_TIMEOUT is passed as the read timeout in milliseconds.
            String content = configService.getConfig(dataId, group, ConfigCenterSdkConstants.NACOS_TIMEOUT.intValue());
            // Null or blank content becomes "", and "\r" is stripped so Windows line endings split
            // cleanly later.
            return StringUtils.isNotBlank(content) ? content.replace("\r", "") : "";
        } catch (NacosException exception) {
            // a missing config is reported as NOT_FOUND and treated as empty content
            if (Objects.equals(NacosException.NOT_FOUND, exception.getErrCode())) {
                return "";
            }
            throw exception;
        }
    }
}
