/*
 * Static helpers shared by every Apollo adapter instance. The environment is read once from the
 * "env" system property. A single OpenAPI client is built lazily from the portal URL and token.
 * Local Config objects are cached per derived namespace. appId lookups go through three fallbacks
 * and are cached together with the namespace they resolved to.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.apollo;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.openapi.client.ApolloOpenApiClient;
import com.ctrip.framework.apollo.openapi.dto.OpenNamespaceDTO;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * apollo工具类
 *
 */
public class ApolloUtil {

    private final static Logger logger = LoggerFactory.getLogger(ApolloUtil.class);

    private static ConcurrentHashMap<String, Config> apolloConfigCacheMap = new ConcurrentHashMap<>();

    private static ApolloOpenApiClient apolloOpenApiClient;

    /**
     * This map and resolvedNamespaceMap are both keyed by the requested namespace. They are
     * written together only when a lookup succeeds, so a failed lookup is retried on every call.
     */
    private static ConcurrentHashMap<String, String> appIdNamespaceRelationMap = new ConcurrentHashMap<>();

    /**
     * Namespace actually resolved for a requested namespace, cached alongside its appId.
     */
    private static ConcurrentHashMap<String, String> resolvedNamespaceMap = new ConcurrentHashMap<>();

    private static String env;

    private static final String DEFAULT_ENV = "test";

    static {
        // Read once at class load: the value is lowercased, "test" is used when it is blank, and
        // the result is the env passed to every OpenAPI call.
        String envValue = System.getProperty("env");
        env = StringUtils.isBlank(envValue) ? DEFAULT_ENV : envValue.toLowerCase();
    }

    /**
     * A cache hit needs a non-blank appId. Otherwise up to three portal lookups run, each only
     * when the previous one threw. For "order" they are (appId "order", namespace "order"), then
     * ("e10-allinone", "order"), then ("order", "application"), and only the last replaces the
     * returned namespace. If none returns a namespace, the result keeps the requested namespace
     * with no appId set and nothing is cached.
     */
    public static AppIdNamespaceBO getAppId(ApolloOpenApiClient apolloOpenApiClient, String namespace) {
        String appId = appIdNamespaceRelationMap.get(namespace);
        AppIdNamespaceBO appIdNamespaceBO = new AppIdNamespaceBO();
        appIdNamespaceBO.setNamespace(namespace);
        if (StringUtils.isNotBlank(appId)) {
            appIdNamespaceBO.setAppId(appId);
            appIdNamespaceBO.setNamespace(resolvedNamespaceMap.getOrDefault(namespace, namespace));
            return appIdNamespaceBO;
        }
        OpenNamespaceDTO openNamespaceDTO = null;
        try {
            openNamespaceDTO = apolloOpenApiClient.getNamespace(
                    namespace,
                    env,
                    "default",
                    namespace);
        } catch (Exception e1) {
            try {
                //改用默认appId查询
                openNamespaceDTO = apolloOpenApiClient.getNamespace(
                        "e10-allinone",
                        env,
                        "default",
                        namespace);
            } catch (Exception e) {
                try {
                    //改用默认namespace查询
                    openNamespaceDTO = apolloOpenApiClient.getNamespace(
                            namespace,
                            env,
                            "default",
                            "application");
                    if (Objects.nonNull(openNamespaceDTO)) {
                        appIdNamespaceBO.setNamespace(openNamespaceDTO.getNamespaceName());
                    }
                } catch (Exception e2) {
                    // Only this last failure is logged; the two earlier exceptions are dropped.
                    logger.error("get apollo app id exception:{}", e2);
                }
            }
        }
        if (Objects.nonNull(openNamespaceDTO)) {
            resolvedNamespaceMap.put(namespace, appIdNamespaceBO.getNamespace());
            appIdNamespaceRelationMap.put(namespace, openNamespaceDTO.getAppId());
            appIdNamespaceBO.setAppId(openNamespaceDTO.getAppId());
            return appIdNamespaceBO;
        }
        return appIdNamespaceBO;
    }

    /**
     * Removes every ".properties" occurrence, e.g. "order.properties" becomes "order". A null
     * dataId throws NullPointerException.
     */
    public static String getNamespaceName(String dataId) {
        return dataId.replace(".properties", "");
    }

    public static String getPortalUrl() {
        String portalUrl = ConfigCenterAdapterConfig.getConfig().getApolloPortalUrl();

        if (StringUtils.isBlank(portalUrl)) {
            portalUrl = ConfigCenterAdapterConfig.getConfig().getConfigCenterAddress();
        }
        if (StringUtils.isBlank(portalUrl)) {
            throw new RuntimeException("config center address must be set");
        }
        if (portalUrl.contains("http://") || portalUrl.contains("https://")) {
            return portalUrl;
        }
        return "http://" + portalUrl;
    }

    public static String getToken() {
        return ConfigCenterAdapterConfig.getConfig().getApolloToken();
    }

    /**
     * Keyed by derived namespace, so "a" and "a.properties" share one Config instance.
     */
    public static Config getApolloConfigService(String dataId) {
        String namespace = getNamespaceName(dataId);
        Config config = apolloConfigCacheMap.get(namespace);
        if (Objects.isNull(config)) {
            config = ConfigService.getConfig(namespace);
            apolloConfigCacheMap.put(namespace, config);
        }
        return config;
    }

    /**
     * Synchronized so the client is built only once. The URL and token are read on first use only,
     * so later changes to the adapter config do not reach it. The token is logged masked.
     */
    public static synchronized ApolloOpenApiClient getApolloOpenApiClient() {
        ApolloOpenApiClient client;
        if (Objects.isNull(apolloOpenApiClient)) {
            String portalUrl = getPortalUrl();
            String token = getToken();
            logger.info("portalUrl:" + portalUrl);
            logger.info("token:" + (StringUtils.isBlank(token) ? "" : "******"));
            client = ApolloOpenApiClient.newBuilder()
                    .withPortalUrl(portalUrl)
                    .withToken(token)
                    .build();
            apolloOpenApiClient = client;
            return client;
        } else {
            return apolloOpenApiClient;
        }
    }

    /**
     * Throws instead of returning a blank address.
     */
    public static String getConfigCenterAddress() {
        String address = ConfigCenterAdapterConfig.getConfig().getConfigCenterAddress();
        if (StringUtils.isBlank(address)) {
            throw new RuntimeException("config center address is null！");
        }
        return address;
    }

    public static String getEnv() {
        return env;
    }
}
