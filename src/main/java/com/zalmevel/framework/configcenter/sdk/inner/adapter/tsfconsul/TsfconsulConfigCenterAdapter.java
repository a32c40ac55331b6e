/*
 * Reads and writes each dataId as a YAML value stored as versioned configs through the TSF cloud
 * API. A read takes the first config in the describe page, parses its YAML into a flat key map,
 * and can narrow that map to one key. A write makes a new version, looks it up by that version to
 * get its configId, and then releases it. The release goes to the namespace for a public config,
 * or to every deployment group listed for the application. Requests that name a server address use
 * their own cached client, so the same steps can run against another endpoint.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.tsfconsul;

import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.tsf.v20180326.models.Config;
import com.tencentcloudapi.tsf.v20180326.models.SimpleGroup;
import com.tencentcloudapi.tsf.v20180326.models.TsfPageConfig;
import com.zalmevel.framework.configcenter.sdk.client.models.BaseConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.UpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapter;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterDataChangeListener;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.tsfconsul.tecentcloudsdk.WeaverTsfClient;
import com.zalmevel.framework.configcenter.sdk.inner.util.CollectionUtils;
import com.zalmevel.framework.configcenter.sdk.inner.util.EncryptUtil;
import com.zalmevel.framework.configcenter.sdk.inner.util.UpdateTimeCheckUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TSF配置中心适配器：通过TSF云API读写配置，配置值为yaml（TsfconsulUtil负责yaml与扁平key的转换）。
 * 当前应用的dataId（见TsfconsulUtil.isPublicConfig）为应用配置，发布到应用在命名空间下的部署组；其余为命名空间下的公共配置。
 * 每次写入创建一个新版本（时间戳）并发布，读取时取最新的版本（TSF按创建时间倒序列出）。
 */
public class TsfconsulConfigCenterAdapter implements ConfigCenterAdapter {

    private static final Logger log = LoggerFactory.getLogger(TsfconsulConfigCenterAdapter.class);

    /**
     * 直连指定地址时的客户端，key为 serverAddress:username:password
     */
    private final Map<String, WeaverTsfClient> clientMap = new ConcurrentHashMap<>();

    /**
     * Keys not named in propertyInfoMap keep their current values and incoming values overwrite
     * existing ones. Nothing here encrypts values or records the update with UpdateTimeCheckUtil,
     * unlike updateConfig.
     */
    @Override
    public void addOrUpdateConfig(String dataId, Map<String, String> propertyInfoMap) {
        WeaverTsfClient client = TsfconsulUtil.getWeaverTsfClient();
        // A missing config yields "" and so an empty map, which makes the first write start from
        // nothing.
        Map<String, String> content = parseValue(getLatestValue(client, dataId));
        Map<String, String> newContent = new HashMap<>(content);
        newContent.putAll(propertyInfoMap);
        // Map equality compares key/value pairs only, so a put that repeats existing values
        // creates no new version.
        if (Objects.equals(content, newContent)) {
            log.info("dataId:" + dataId + " content not change");
            return;
        }
        release(client, dataId, TsfconsulUtil.mapToYamlStr(newContent));
    }

    @Override
    public Map<String, String> getConfig(String dataId, String propertyKey) {
        // This always uses the default client, and a missing config comes back as an empty map.
        return filter(parseValue(getLatestValue(TsfconsulUtil.getWeaverTsfClient(), dataId)), propertyKey);
    }

    @Override
    public void addListener(String dataId, ConfigCenterDataChangeListener listener) {
        if (StringUtils.isBlank(dataId)) {
            throw new RuntimeException("dataId不能为空！");
        }
        // The wrapper pairs the listener with its dataId before it is handed to TsfconsulUtil.
        TsfconsulUtil.addListener(new TsfconsulManagerListenerWrap(dataId, listener));
    }

    @Override
    public String getConfigByServerAddress(GetConfigRequest request) {
        // The check runs before the fetch, so it sees every dataId read this way. The raw stored
        // string is returned without decryption or parsing, or "" when no config exists.
        UpdateTimeCheckUtil.checkUpdateTime(request.getDataId());
        return getLatestValue(getClient(request), request.getDataId());
    }

    @Override
    public Map<String, String> getConfigMapByServerAddress(GetConfigRequest request) {
        // updateConfig/batchUpdateConfig encrypt the content whole: decrypt it before it is parsed
        return filter(parseValue(EncryptUtil.handleSm4Content(getConfigByServerAddress(request), false, request.getSecretKey())), request.getPropertyKey());
    }

    /**
     * configInfoStr原样作为新版本的配置值发布
     */
    @Override
    public void updateConfig(UpdateConfigRequest request) {
        release(getClient(request), request.getDataId(), request.getConfigInfoStr());
        // The update is recorded only after release returns, because release throws on any failed
        // creation or release step.
        UpdateTimeCheckUtil.addUpdateInfo(request.getDataId());
    }

    @Override
    public void batchUpdateConfig(BatchUpdateConfigRequest request) {
        // A null or empty map is a no-op.
        if (CollectionUtils.isEmpty(request.getDataIdConfigStrMap())) {
            return;
        }
        request.getDataIdConfigStrMap().forEach((k, v) -> {
            UpdateConfigRequest updateConfigRequest = request.buildUpdateConfigRequest(request, k);
            try {
                // A failure is retried once. A second failure escapes forEach and stops the loop,
                // so entries already released stay released and the rest are never attempted.
                updateConfig(updateConfigRequest);
            } catch (Exception e) {
                log.error("updateConfig failed! request:" + updateConfigRequest + " exception:{}", e);
                updateConfig(updateConfigRequest);
            }
        });
    }

    /**
     * 指定了serverAddress时用请求中的地址和密钥（username为SecretId，password为SecretKey），否则用默认客户端
     */
    private WeaverTsfClient getClient(BaseConfigRequest request) {
        // With no server address the request's username and password are ignored.
        if (StringUtils.isBlank(request.getServerAddress())) {
            return TsfconsulUtil.getWeaverTsfClient();
        }
        // Credentials are part of the key, so the same address with other keys gets a separate
        // client. Entries are only ever added, never removed.
        String cacheKey = request.getServerAddress() + ":" + request.getUsername() + ":" + request.getPassword();
        return clientMap.computeIfAbsent(cacheKey,
                k -> new WeaverTsfClient(new Credential(request.getUsername(), request.getPassword()), request.getServerAddress()));
    }

    /**
     * 最新版本的配置值，没有配置时为""
     */
    private String getLatestValue(WeaverTsfClient client, String dataId) {
        Config config = getConfig(client, dataId, null);
        // A found config whose value is null passes that null on, and parseValue treats it as
        // blank.
        return Objects.isNull(config) ? "" : config.getConfigValue();
    }

    /**
     * configVersion为空时为最新的版本；没有时为null
     */
    @SneakyThrows
    private Config getConfig(WeaverTsfClient client, String dataId, String configVersion) {
        TsfPageConfig page;
        // Public and application configs are listed by different API calls. Both requests carry
        // the optional version filter.
        if (TsfconsulUtil.isPublicConfig(dataId)) {
            page = client.DescribePublicConfigs(TsfconsulUtil.buildDescribePublicConfigsRequest(dataId, configVersion)).getResult();
        } else {
            page = client.DescribeConfigs(TsfconsulUtil.buildDescribeConfigsRequest(dataId, configVersion)).getResult();
        }
        // A null page, null content or an empty array all mean that no config exists.
        if (Objects.isNull(page) || Objects.isNull(page.getContent()) || page.getContent().length == 0) {
            return null;
        }
        return page.getContent()[0];
    }

    /**
     * 创建新版本并发布：公共配置发布到命名空间，应用配置发布到应用的各部署组
     */
    @SneakyThrows
    private void release(WeaverTsfClient client, String dataId, String configValue) {
        // The version is generated first so the config just created can be found again by it.
        String configVersion = TsfconsulUtil.generateConfigVersion();
        boolean publicConfig = TsfconsulUtil.isPublicConfig(dataId);
        Boolean created = publicConfig
                ? client.CreatePublicConfig(TsfconsulUtil.buildCreatePublicConfigRequest(dataId, configValue, configVersion)).getResult()
                : client.CreateConfig(TsfconsulUtil.buildCreateConfigRequest(dataId, configValue, configVersion)).getResult();
        // The lookup supplies the configId that the release calls need. It runs even when creation
        // reported false, and either a false result or a failed lookup aborts before anything is
        // released.
        Config config = getConfig(client, dataId, configVersion);
        if (!Boolean.TRUE.equals(created) || Objects.isNull(config)) {
            throw new RuntimeException("tsf create config failed! dataId:" + dataId + " version:" + configVersion);
        }
        if (publicConfig) {
            checkReleased(client.ReleasePublicConfig(TsfconsulUtil.buildReleasePublicConfigRequest(config.getConfigId())).getResult(), dataId);
        } else {
            // Each listed group is released in turn. A failure throws mid-loop, which leaves
            // earlier groups released and later ones untouched, while an empty group list releases
            // nowhere yet still logs success.
            SimpleGroup[] groups = client.DescribeSimpleGroups(TsfconsulUtil.buildDescribeSimpleGroupsRequest()).getResult().getContent();
            for (SimpleGroup group : groups) {
                checkReleased(client.ReleaseConfig(TsfconsulUtil.buildReleaseConfigRequest(config.getConfigId(), group.getGroupId())).getResult(), dataId);
            }
        }
        log.info("dataId:{} version:{} released", dataId, configVersion);
    }

    private void checkReleased(Boolean result, String dataId) {
        // A null result counts as failure because Boolean.TRUE.equals(null) is false.
        if (!Boolean.TRUE.equals(result)) {
            throw new RuntimeException("tsf release config failed! dataId:" + dataId);
        }
    }

    private Map<String, String> parseValue(String configValue) {
        if (StringUtils.isBlank(configValue)) {
            // A blank value gives a new mutable map that addOrUpdateConfig can copy and extend.
            return new HashMap<>();
        }
        return TsfconsulUtil.parseValue(TsfconsulUtil.generateProperties(configValue));
    }

    private Map<String, String> filter(Map<String, String> map, String propertyKey) {
        // isEmpty rather than isBlank, so a key of only spaces is looked up literally and will
        // usually give an empty map.
        if (StringUtils.isEmpty(propertyKey)) {
            return map;
        }
        Map<String, String> resultMap = new HashMap<>();
        if (map.containsKey(propertyKey)) {
            resultMap.put(propertyKey, map.get(propertyKey));
        }
        return resultMap;
    }
}
