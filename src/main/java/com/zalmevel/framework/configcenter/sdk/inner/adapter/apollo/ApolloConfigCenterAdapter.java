/*
 * Connects the SDK's config-center interface to Apollo. Writes go through the Apollo OpenAPI
 * client: resolve appId and namespace, create the namespace under the default appId when no appId
 * is found, upsert each item, then publish. Reads use the OpenAPI client and fall back to the
 * local Apollo Config on failure. Change notification registers one Apollo callback per derived
 * namespace, which fans out to the wrapped listeners in a shared list. Batch updates decrypt each
 * content, re-encrypt the entries that need it, and write each dataId with one retry.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.apollo;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigChangeListener;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.ctrip.framework.apollo.openapi.client.ApolloOpenApiClient;
import com.ctrip.framework.apollo.openapi.dto.NamespaceReleaseDTO;
import com.ctrip.framework.apollo.openapi.dto.OpenAppNamespaceDTO;
import com.ctrip.framework.apollo.openapi.dto.OpenItemDTO;
import com.ctrip.framework.apollo.openapi.dto.OpenNamespaceDTO;
import com.google.common.collect.Lists;
import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.UpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapter;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterDataChangeListener;
import com.zalmevel.framework.configcenter.sdk.inner.util.EncryptUtil;
import com.zalmevel.framework.configcenter.sdk.inner.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * apollo架构配置中心适配器
 *
 */
public class ApolloConfigCenterAdapter implements ConfigCenterAdapter {

    private final static Logger log = LoggerFactory.getLogger(ApolloConfigCenterAdapter.class);
    /**
     * 只允许首次进行监听器添加，避免重复添加监听器（且添加的监听器出现堆叠）
     */
    private final CopyOnWriteArrayList<ApolloManagerListenerWrap> listeners = Lists.newCopyOnWriteArrayList();

    /**
     * 通过配置中心添加或者更新配置项
     *
     * @param dataId           对应配置中心的命名空间
     * @param propertyInfoMap key表示配置属性项，value表示对应的值
     */
    @Override
    public void addOrUpdateConfig(String dataId, Map<String, String> propertyInfoMap) {
        ApolloOpenApiClient apolloOpenApiClient = ApolloUtil.getApolloOpenApiClient();
        //appId是不是已存在
        AppIdNamespaceBO appIdNamespaceBO = ApolloUtil.getAppId(apolloOpenApiClient, ApolloUtil.getNamespaceName(dataId));
        // A blank appId means all three lookups in ApolloUtil.getAppId failed. The returned
        // namespace can differ from the requested one, e.g. "application" when only its last
        // fallback matched, and it replaces dataId for every write below.
        String appId = appIdNamespaceBO.getAppId();
        dataId = appIdNamespaceBO.getNamespace();
        //没有，则在默认appId下创建对应的命名空间
        if (StringUtils.isBlank(appId)) {
            // After creating and publishing under the default appId, the direct write below still
            // runs. fillOpenAppNamespaceDTO maps the blank appId to that same default app, so the
            // items are upserted and published once more.
            createNameSpaceAndHandleProperty(apolloOpenApiClient, dataId, propertyInfoMap);
        }
        //添加或者更新配置项
        handlePropertyDirect(apolloOpenApiClient, dataId, propertyInfoMap, appId);
    }

    /**
     * Reads from the portal in the "default" cluster of the current env. A non-blank propertyKey
     * gives a map of at most that one item; a blank one gives every item of the namespace. Only
     * failures inside the try fall back to getConfigFromLocal, because client creation and appId
     * resolution run before it.
     */
    @Override
    public Map<String, String> getConfig(String dataId, String propertyKey) {
        ApolloOpenApiClient apolloOpenApiClient = ApolloUtil.getApolloOpenApiClient();
        AppIdNamespaceBO appIdNamespaceBO = ApolloUtil.getAppId(apolloOpenApiClient, ApolloUtil.getNamespaceName(dataId));
        Map<String, String> resultMap = new HashMap<>();
        try {
            if (StringUtils.isNotBlank(propertyKey)) {
                OpenItemDTO openItemDTO = apolloOpenApiClient.getItem(appIdNamespaceBO.getAppId(), ApolloUtil.getEnv(), "default", appIdNamespaceBO.getNamespace(), propertyKey);
                // A missing item yields an empty map. The local fallback differs: it keeps the
                // requested key with a null value.
                if (Objects.isNull(openItemDTO)) {
                    return resultMap;
                }
                resultMap.put(openItemDTO.getKey(), openItemDTO.getValue());
                return resultMap;
            }
            //未指定属性时返回命名空间下的全部配置项
            OpenNamespaceDTO openNamespaceDTO = apolloOpenApiClient.getNamespace(appIdNamespaceBO.getAppId(), ApolloUtil.getEnv(), "default", appIdNamespaceBO.getNamespace());
            if (openNamespaceDTO.getItems().size() > 0) {
                openNamespaceDTO.getItems().stream().forEach(v -> resultMap.put(v.getKey(), v.getValue()));
            }
            return resultMap;
        } catch (Exception e) {
            log.warn("get config from remote fail! exception:{}", e);
            return getConfigFromLocal(dataId, propertyKey);
        }
    }

    /**
     * 添加监听回调器，监听指定dataId下的变更
     *
     * @param dataId 对应阿波罗架构上的namespace
     * @param listener 对应的监听器实体
     */
    @Override
    public void addListener(String dataId, ConfigCenterDataChangeListener listener) {
        // A blank dataId is rejected up front because the namespace derived from it keys both the
        // Config cache and the listener matching.
        if (StringUtils.isBlank(dataId)) {
            throw new RuntimeException("dataId不能为空！");
        }
        Config config = ApolloUtil.getApolloConfigService(dataId);
        // The lock makes the existence check and the append one step. Without it, two threads
        // registering the first listener of a namespace could both add an Apollo callback, and
        // each change would then notify every wrapper twice.
        synchronized (this) {
            // The check is by derived namespace, so "a" and "a.properties" share one Apollo
            // callback on the shared namespace Config.
            if (!listenerIsExist(dataId)) {
                //添加处理器，对于相应命名空间的JVM，只允许添加一次，而该命名空间下可以放多个监听器
                //意味着，只要注册到同一个namespace下，这里只需要添加一个监听器进行相应的监控
                config.addChangeListener(new ConfigChangeListener() {
                    /**
                     * 监听器内容
                     *
                     * @param changeEvent
                     */
                    @Override
                    public void onChange(ConfigChangeEvent changeEvent) {
                        // Runs on each Apollo change to this Config. Every wrapper whose derived
                        // namespace equals the event's namespace receives the full map from
                        // getConfig, read for the dataId that first registered this callback.
                        listeners.stream()
                                .filter(v -> Objects.equals(changeEvent.getNamespace(), ApolloUtil.getNamespaceName(v.getDataId())))
                                .forEach(wrap -> wrap.getConfigCenterDataChangeListener().onChange(getConfig(dataId, null)));
                    }
                });
            }
            // The wrapper is appended even when the callback already exists, so several listeners
            // can share one namespace. addIfAbsent skips a wrapper that is equal, by dataId and
            // listener through Lombok's equals, to one already held.
            ApolloManagerListenerWrap wrap = new ApolloManagerListenerWrap(dataId, listener);
            listeners.addIfAbsent(wrap);
        }
    }

    /**
     * 批量更新配置实现
     *
     * @param request 批量传入的数据
     */
    @Override
    public void batchUpdateConfig(BatchUpdateConfigRequest request) {
        // Entries are handled one by one. If an entry's retry also fails, the exception leaves the
        // loop: entries after it are not written, while earlier ones stay published.
        Map<String, String> propertyInfoMap;
        String dataId;
        for (Map.Entry entry : request.getDataIdConfigStrMap().entrySet()) {
            // ConfigCenterClient hands each content over encrypted whole: decrypt it, then encrypt the entries that
            // need it, as addOrUpdateConfig stores them
            propertyInfoMap = PropertiesUtil.parseContentToMap(EncryptUtil.handleSm4Content(String.valueOf(entry.getValue()), false, request.getSecretKey()));
            EncryptUtil.parsePropertyInfoMap(propertyInfoMap, true);
            // The key is turned into a string with String.valueOf because the entry is iterated as
            // a raw Map.Entry.
            dataId = String.valueOf(entry.getKey());
            retryAddOrUpdateConfig(dataId, propertyInfoMap);
        }
    }

    @Override
    public String getConfigByServerAddress(GetConfigRequest request) {
        return null;
    }

    @Override
    public Map<String, String> getConfigMapByServerAddress(GetConfigRequest request) {
        return null;
    }

    @Override
    public void updateConfig(UpdateConfigRequest request) {

    }

    /**
     * Linear scan that is true as soon as any wrapper resolves to the same namespace, e.g.
     * registering "a.properties" after "a" finds the existing one.
     */
    @SuppressWarnings("all")
    private boolean listenerIsExist(String dataId) {
        // Matches the derived namespace, not the raw dataId.
        return listeners.stream()
                .filter(v -> Objects.equals(ApolloUtil.getNamespaceName(v.getDataId()), ApolloUtil.getNamespaceName(dataId))).count() > 0;
    }

    /**
     * 重试机制，仅执行在批量时（防止变更时遇到抛出异常）
     * @param dataId
     * @param propertyInfoMap
     */
    private void retryAddOrUpdateConfig(String dataId, Map<String, String> propertyInfoMap) {
        // Makes exactly two attempts, and a second failure propagates to batchUpdateConfig. Each
        // attempt repeats the whole flow, including the appId lookup and, when no appId is found,
        // namespace creation.
        try {
            addOrUpdateConfig(dataId, propertyInfoMap);
        } catch (Exception e) {
            log.error("update config failed! dataId:{} exception:{}", dataId, e);
            //没能更新内容再进行更新一次
            addOrUpdateConfig(dataId, propertyInfoMap);
        }
    }

    /**
     * Reads the client-side Config for the derived namespace. A requested key that is absent still
     * appears with a null value; a blank key copies every property name the Config holds.
     */
    private Map<String, String> getConfigFromLocal(String dataId, String propertyKey) {
        Config config = ApolloUtil.getApolloConfigService(dataId);
        HashMap<String, String> resultMap = new HashMap<>();
        if (StringUtils.isNotBlank(propertyKey)) {
            resultMap.put(propertyKey, config.getProperty(propertyKey, null));
            return resultMap;
        }
        config.getPropertyNames().forEach(key -> resultMap.put(key, config.getProperty(key, null)));
        return resultMap;
    }

    /**
     * 直接执行配置项增加或者变更，通过配置中心配置对象（确定配置项前，需要先保证appId地址存在）
     *
     * @param apolloOpenApiClient apollo操作的API对象
     * @param dataId              配置文件编号
     * @param propertyItems       配置文件项
     */
    private void handlePropertyDirect(ApolloOpenApiClient apolloOpenApiClient, String dataId, Map<String, String> propertyItems, String appId) {
        // Targets the given appId, or the default appId when it is blank. Items upserted here are
        // not visible to Apollo clients until the publish step that follows.
        OpenAppNamespaceDTO openAppNamespaceDTO = fillOpenAppNamespaceDTO(appId, ApolloUtil.getNamespaceName(dataId));
        //遍历且添加配置内容（如果存在就覆盖，不存在创建）
        addOrUpdateItem(apolloOpenApiClient, openAppNamespaceDTO, propertyItems);
        //发布入库对应的配置项
        publish(apolloOpenApiClient, openAppNamespaceDTO);
    }

    /**
     * 填充命名空间的实体数据
     *
     * @param appId     对应的appId
     * @param namespace 命名空间的名称
     * @return return OpenAppNamespaceDTO
     */
    private OpenAppNamespaceDTO fillOpenAppNamespaceDTO(String appId, String namespace) {
        // appendNamespacePrefix false keeps the name exactly as given, not prefixed, so it matches
        // the name used for later lookups. The namespace is public and in properties format,
        // attributed to a fixed "apollo" operator.
        OpenAppNamespaceDTO openAppNamespaceDTO = new OpenAppNamespaceDTO();
        openAppNamespaceDTO.setName(namespace);
        openAppNamespaceDTO.setAppId(StringUtils.isBlank(appId) ? "e10-allinone" : appId);
        openAppNamespaceDTO.setAppendNamespacePrefix(Boolean.FALSE);
        openAppNamespaceDTO.setFormat("properties");
        openAppNamespaceDTO.setPublic(Boolean.TRUE);
        openAppNamespaceDTO.setDataChangeCreatedBy("apollo");
        return openAppNamespaceDTO;
    }

    /**
     * 先创建命名空间实体，且处理该命名空间下对应的配置项
     *
     * @param apolloOpenApiClient
     * @param dataId
     * @param propertyInfoMap
     */
    private void createNameSpaceAndHandleProperty(ApolloOpenApiClient apolloOpenApiClient, String dataId, Map<String, String> propertyInfoMap) {
        // Passing null creates the namespace under the default appId. An exception from
        // createAppNamespace skips the item writes and the publish.
        OpenAppNamespaceDTO openAppNamespaceDTO = fillOpenAppNamespaceDTO(null, ApolloUtil.getNamespaceName(dataId));
        apolloOpenApiClient.createAppNamespace(openAppNamespaceDTO);
        //遍历且添加配置内容（如果存在就覆盖，不存在创建）
        addOrUpdateItem(apolloOpenApiClient, openAppNamespaceDTO, propertyInfoMap);
        //发布入库对应的配置项
        publish(apolloOpenApiClient, openAppNamespaceDTO);
    }

    private void addOrUpdateItem(ApolloOpenApiClient apolloOpenApiClient, OpenAppNamespaceDTO openAppNamespaceDTO, Map<String, String> propertyItems) {
        // Makes one OpenAPI call per entry in map iteration order. An empty map makes no item
        // calls, but the namespace is still published. A failure midway leaves earlier items
        // written but unpublished.
        propertyItems.forEach((k, v) -> {
            OpenItemDTO openItemDTO = new OpenItemDTO();
            openItemDTO.setKey(k);
            openItemDTO.setValue(v);
            openItemDTO.setDataChangeCreatedBy("apollo");
            openItemDTO.setDataChangeLastModifiedBy("apollo");
            apolloOpenApiClient.createOrUpdateItem(openAppNamespaceDTO.getAppId(), ApolloUtil.getEnv(), "default", openAppNamespaceDTO.getName(), openItemDTO);
        });
    }

    private void publish(ApolloOpenApiClient apolloOpenApiClient, OpenAppNamespaceDTO openAppNamespaceDTO) {
        // Releases the namespace in the "default" cluster under a fixed releaser name and title.
        NamespaceReleaseDTO namespaceReleaseDTO = new NamespaceReleaseDTO();
        namespaceReleaseDTO.setReleasedBy("apollo");
        namespaceReleaseDTO.setReleaseTitle("sdk自动发布");
        apolloOpenApiClient.publishNamespace(openAppNamespaceDTO.getAppId(), ApolloUtil.getEnv(), "default", openAppNamespaceDTO.getName(), namespaceReleaseDTO);
    }

}
