/*
 * Supports the TSF config adapter with static helpers. It lazily builds one shared WeaverTsfClient
 * from a secret id, a secret key and an endpoint, resolving every setting from JVM system
 * properties, then environment variables, then the weaver env file. It decides whether a dataId is
 * a public, namespace-level config or an application config, caching that answer per name. The
 * request builders combine the dataId's config name with the resolved namespace or application id.
 * Config text moves between YAML and flat maps: generateProperties flattens YAML, parseValue
 * rewrites bracketed keys under the inc prefix, and mapToYamlStr rebuilds YAML through YamlTree.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.tsfconsul;

import com.google.common.collect.Lists;
import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.tsf.v20180326.models.CreateConfigRequest;
import com.tencentcloudapi.tsf.v20180326.models.CreatePublicConfigRequest;
import com.tencentcloudapi.tsf.v20180326.models.DescribeConfigsRequest;
import com.tencentcloudapi.tsf.v20180326.models.DescribePublicConfigsRequest;
import com.tencentcloudapi.tsf.v20180326.models.DescribeSimpleGroupsRequest;
import com.tencentcloudapi.tsf.v20180326.models.ReleaseConfigRequest;
import com.tencentcloudapi.tsf.v20180326.models.ReleasePublicConfigRequest;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.tsfconsul.tecentcloudsdk.WeaverTsfClient;
import com.zalmevel.framework.configcenter.sdk.inner.config.ConfigCenterConfig;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

public class TsfconsulUtil {

    /**
     * Shared registry of listener wrappers; copy-on-write lets callers iterate the list from
     * getListeners while others register, without concurrent modification errors.
     */
    private static final CopyOnWriteArrayList<TsfconsulManagerListenerWrap> listeners = Lists
            .newCopyOnWriteArrayList();

    /**
     * Setting names that getProperty looks up in JVM properties, environment variables and the
     * weaver env file.
     */
    private static final String TSF_SECRET_ID = "tsf_secret_id";

    private static final String TSF_SECRET_KEY = "tsf_secret_key";

    private static final String TSF_ENDPOINT = "tsf_endpoint";

    private static final String TSF_GROUP_ID = "tsf_group_id";

    private static final String TSF_NAMESPACE_ID = "tsf_namespace_id";

    private static final String TSF_APPLICATION_ID = "tsf_application_id";

    /**
     * Loaded once when the class initialises; it is the last fallback consulted by getProperty.
     */
    private static Properties weaverEnvPropFile = ConfigCenterConfig.loadWeaverEnv();

    /**
     * Cached client; it is public, so it can also be read or replaced directly rather than through
     * getWeaverTsfClient.
     */
    public static WeaverTsfClient weaverTsfClient;

    /***
     * 报税增量配置特殊key，这些key中的"[]"需要替换为"."分隔符
     */
    private static final String[] INC_SPECIAL_KEY_ARR = new String[]{"map-type", "ft-lang",
            "invoice-ttax", "ocr-comm-types", "biz.source", "biz.kind-info", "biz.valid-types",
            "biz.invoice-num-ft", "biz.ocr-types"};

    /**
     * Only keys starting with this prefix are checked against INC_SPECIAL_KEY_ARR in isSpecialKey.
     */
    private static final String INC_CONFIG_PREFIX = "inc";

    /**
     * Creates the client on the first call and returns the same instance afterwards; synchronized
     * so concurrent first calls build only one. If the secret id, key or endpoint is missing,
     * getProperty throws here and the field stays null, so a later call tries again.
     */
    public synchronized static WeaverTsfClient getWeaverTsfClient() {
        if (Objects.nonNull(weaverTsfClient)) {
            return weaverTsfClient;
        }
        Credential credential = new Credential(getSecretId(), getSecretKey());
        weaverTsfClient = new WeaverTsfClient(credential, getEndpoint());
        return weaverTsfClient;
    }

    /**
     * addIfAbsent compares with equals, so registering an equal wrapper twice keeps a single
     * entry.
     */
    public static void addListener(TsfconsulManagerListenerWrap listenerWrap) {
        listeners.addIfAbsent(listenerWrap);
    }

    public static CopyOnWriteArrayList<TsfconsulManagerListenerWrap> getListeners() {
        return listeners;
    }

    /**
     * Resolves a setting by precedence: a non-empty JVM system property wins, then a non-empty
     * environment variable, then the weaver env file. When every source is empty or absent it
     * throws a RuntimeException naming the key, so callers fail at once on missing configuration.
     */
    private static String getProperty(String key) {
        //从jvm启动参数读取
        String value = System.getProperty(key);
        if (!StringUtils.isEmpty(value)) return value;
        //从环境变量读取
        value = System.getenv(key);
        if (!StringUtils.isEmpty(value)) return value;
        value = weaverEnvPropFile.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            throw new RuntimeException(key + " must be set!");
        }
        return value;
    }

    private static String getSecretId() {
        return getProperty(TSF_SECRET_ID);
    }

    private static String getSecretKey() {
        return getProperty(TSF_SECRET_KEY);
    }

    public static String getEndpoint() {
        return getProperty(TSF_ENDPOINT);
    }

    /**
     * Builds the config path from the config type: namespace ns-1 gives
     * config/application/ns-1/data for a public config, while application app-1 in group g-1 gives
     * config/application/app-1/g-1/data.
     */
    @SneakyThrows
    public static String getContext(String dataId) {
        if (TsfconsulUtil.isPublicConfig(dataId)) {
            return MessageFormat.format("config/application/{0}/data", getNamespaceId());
        } else {
            return MessageFormat.format("config/application/{0}/{1}/data", getApplicationId(), getProperty(TSF_GROUP_ID));
        }
    }

    private static String getNamespaceId() {
        return getProperty(TSF_NAMESPACE_ID);
    }

    private static String getApplicationId() {
        return getProperty(TSF_APPLICATION_ID);
    }

    /**
     * Read only from the JVM property spring.application.name, so it is null when that property is
     * unset, and isPublicConfig then never takes its application-name branch.
     */
    public static String getApplicationName() {
        return System.getProperty("spring.application.name");
    }

    /**
     * 通过获取merge_metadata_services的值比对判断是否是公共配置
     * 如果文件里有且包含就是私有 其他不同判断为公共配置
     * 如果文件都没有就默认都是公共
     */
    private static ConcurrentHashMap<String, Boolean> dataIdConfigTypeMap = new ConcurrentHashMap<>();

    /**
     * Decides the config type by name. The application's own name is private. Without
     * allinone-merge-metadata.properties on the classpath, every other name is public. Otherwise a
     * name listed in merge_metadata_services is private and any other name is public.
     */
    @SneakyThrows
    public static boolean isPublicConfig(String dataId) {
        String configName = getConfigName(dataId);
        // A cached answer skips the classpath lookup, so later changes to the properties file are
        // not seen while the class is loaded.
        if (dataIdConfigTypeMap.containsKey(configName)) return dataIdConfigTypeMap.get(configName);
        String applicationName = getApplicationName();
        if (Objects.equals(applicationName, configName)) {
            dataIdConfigTypeMap.put(configName, false);
            return false;
        }
        ClassPathResource cpr = new ClassPathResource("allinone-merge-metadata.properties");
        if (!cpr.exists()) {
            dataIdConfigTypeMap.put(configName, true);
            return true;
        }
        final Properties properties = new Properties();
        try (InputStream in = cpr.getInputStream()) {
            properties.load(in);
        }
        String services = properties.getProperty("merge_metadata_services");
        // Each comma-separated entry must equal the name exactly, with no trimming: with services
        // order,user the name user is private, but with order, user the entry is " user", so user
        // is public.
        boolean isPublicConfig = !Arrays.asList(services.split(",")).contains(configName);
        dataIdConfigTypeMap.put(configName, isPublicConfig);
        return isPublicConfig;
    }

    /**
     * Removes every occurrence of .properties, so order.properties becomes order; a dataId without
     * it is returned unchanged.
     */
    private static String getConfigName(String dataId) {
        return dataId.replace(".properties", "");
    }

    public static CreatePublicConfigRequest buildCreatePublicConfigRequest(String dataId, String configValue, String configVersion) {
        CreatePublicConfigRequest createPublicConfigRequest = new CreatePublicConfigRequest();
        createPublicConfigRequest.setConfigVersion(configVersion);
        createPublicConfigRequest.setConfigName(getConfigName(dataId));
        createPublicConfigRequest.setConfigValue(configValue);
        return createPublicConfigRequest;
    }

    public static DescribePublicConfigsRequest buildDescribePublicConfigsRequest(String dataId, String configVersion) {
        DescribePublicConfigsRequest request = new DescribePublicConfigsRequest();
        request.setConfigName(getConfigName(dataId));
        request.setConfigVersion(configVersion);
        return request;
    }

    /**
     * Application-scoped requests add the resolved application id, so building one throws when
     * tsf_application_id is not set anywhere.
     */
    public static DescribeConfigsRequest buildDescribeConfigsRequest(String dataId, String configVersion) {
        DescribeConfigsRequest request = new DescribeConfigsRequest();
        request.setConfigName(getConfigName(dataId));
        request.setConfigVersion(configVersion);
        request.setApplicationId(getApplicationId());
        return request;
    }

    public static CreateConfigRequest buildCreateConfigRequest(String dataId, String configValue, String configVersion) {
        CreateConfigRequest request = new CreateConfigRequest();
        request.setConfigName(getConfigName(dataId));
        request.setConfigValue(configValue);
        request.setConfigVersion(configVersion);
        request.setApplicationId(getApplicationId());
        return request;
    }

    /**
     * Nothing is resolved here; the caller supplies both the config id and the target group id.
     */
    public static ReleaseConfigRequest buildReleaseConfigRequest(String configId, String groupId) {
        ReleaseConfigRequest request = new ReleaseConfigRequest();
        request.setConfigId(configId);
        request.setGroupId(groupId);
        return request;
    }

    /**
     * Searches groups in the resolved namespace using the application name as the search word,
     * which is null when spring.application.name is unset.
     */
    public static DescribeSimpleGroupsRequest buildDescribeSimpleGroupsRequest() {
        DescribeSimpleGroupsRequest request = new DescribeSimpleGroupsRequest();
        request.setNamespaceId(getNamespaceId());
        request.setSearchWord(getApplicationName());
        return request;
    }

    public static ReleasePublicConfigRequest buildReleasePublicConfigRequest(String configId) {
        ReleasePublicConfigRequest releasePublicConfigRequest = new ReleasePublicConfigRequest();
        releasePublicConfigRequest.setConfigId(configId);
        releasePublicConfigRequest.setNamespaceId(getNamespaceId());
        return releasePublicConfigRequest;
    }

    /**
     * The current millisecond as text, so two calls within the same millisecond yield the same
     * version.
     */
    public static String generateConfigVersion() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * True only when the key begins with inc and contains one of the special names anywhere. For
     * example, inc.biz.source[0] matches, while biz.source[0] does not because it lacks the
     * prefix. Matching is by substring, so inc.map-types also matches through map-type.
     */
    private static boolean isSpecialKey(String key) {
        if (!key.startsWith(INC_CONFIG_PREFIX)) return false;
        for (String specialKey : INC_SPECIAL_KEY_ARR) {
            if (key.contains(specialKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every property into a String map and, for special keys only, turns bracketed indexes
     * into dotted segments: inc.ft-lang[1]=en becomes inc.ft-lang.1=en, while app.list[0] keeps
     * its brackets. If two source keys normalise to the same text, the one iterated last wins.
     */
    public static Map<String, String> parseValue(Properties props) {
        Map<String, String> map = new HashMap<>();
        for (Iterator iterator = props.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = entry.getKey().toString();
            if (isSpecialKey(key)) {
                key = key.replace("[", ".").replace("]", "");
            }
            map.put(key, String.valueOf(entry.getValue()));
        }
        return map;
    }

    /**
     * Spring's YamlPropertiesFactoryBean flattens nested maps into dotted keys and lists into
     * key[n] entries, the shape that parseValue and YamlTree work with. The text is encoded with
     * the platform default charset.
     */
    public static Properties generateProperties(String value) {
        YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
        yaml.setResources(new Resource[]{new ByteArrayResource(value.getBytes())});
        return yaml.getObject();
    }

    /**
     * The reverse direction: each dotted key is split into a tree, which is then printed as
     * indented YAML.
     */
    public static String mapToYamlStr(Map<String, String> propertyInfoMap) {
        return YamlTree.generate(propertyInfoMap).format();
    }
}
