/*
 * Builds and registers the RestTemplate clients for three groups (path, rpc and inner), reading
 * settings from RestClientProperties and filling the static registries inherited from
 * AbstractRestTemplateFactory. Each path or rpc name maps to a pair of clients under
 * "microservices" and "monomer", which differ only in the interceptor list taken from the injected
 * map. buildRestPath and buildRestRpc turn each entry's settings into a string key through
 * RestParamsBuild, so entries with equal settings share one pair of templates from this instance's
 * caches. When no entry is named "default-rest-path-client" or "default-rest-rpc-client", a pair
 * built from a new RestProperties is stored under that name.
 */
package com.zalmevel.framework.remote.bootstrap;

import com.zalmevel.framework.remote.properties.RestClientProperties;
import com.zalmevel.framework.remote.rest.AbstractRestTemplateFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

public class RestContextFactory extends AbstractRestTemplateFactory {

    /**
     * path请求参数缓存
     */
    protected final Map<String, Map<String, RestTemplate>> calculationRestPathTemplate = new ConcurrentHashMap<>();

    /**
     * Rpc请求参数缓存
     */
    protected final Map<String, Map<String, RestTemplate>> calculationRestRpcTemplate = new ConcurrentHashMap<>();


    /**
     * inject YAML or 注解
     */
    private RestClientProperties restClientProperties;

    /**
     * Interceptor lists looked up by "interceptorRestFlag", "interceptorPathFlag" and
     * "interceptorRpcFlag"; a missing key gives null, which buildRestTemplateOnOkHttp treats as no
     * interceptors.
     */
    private Map<String, List<ClientHttpRequestInterceptor>> interceptor;


    /**
     * Nothing is built here; buildRestPath, buildRestRpc and buildRestInner must be called
     * afterwards to fill the registries.
     */
    public RestContextFactory(RestClientProperties restClientProperties,
                              Map<String, List<ClientHttpRequestInterceptor>> interceptor) {
        this.restClientProperties = restClientProperties;
        this.interceptor = interceptor;
    }


    /**
     * 组合rest client
     */
    Map<String, RestTemplate> buildRestClient(Map<String, RestTemplate> restTemplate) {
        // Copies only the two known entries into a fresh map, so each configured name gets its own
        // map even when its templates come from a shared cache entry; a missing key would be
        // stored as null.
        Map<String, RestTemplate> restClient = new HashMap<>(2);
        restClient.put("microservices", restTemplate.get("microservices"));
        restClient.put("monomer", restTemplate.get("monomer"));
        return restClient;
    }

    void buildRestRpc() {
        Map<String, RestTemplate> defaultRestClient = new HashMap<>(2);
        // The default pair is built before the config is read, even when a configured
        // "default-rest-rpc-client" entry later makes it unused.
        defaultRestClient.put("microservices", super.buildRestTemplateOnOkHttp(new RestClientProperties.RestProperties(), interceptor.get("interceptorRestFlag")));
        defaultRestClient.put("monomer", super.buildRestTemplateOnOkHttp(new RestClientProperties.RestProperties(), interceptor.get("interceptorRpcFlag")));
        Map<String, RestClientProperties.RestConfig> restRpcConfig = restClientProperties.getRestRpc();
        // CollectionUtils.isEmpty is true for both null and an empty map, so absent config leaves
        // only the default entry.
        if (CollectionUtils.isEmpty(restRpcConfig)) {
            restRpcClient.put("default-rest-rpc-client", defaultRestClient);
            return;
        }
        boolean isNeedDefaultRpc = true;
        for (Iterator<Map.Entry<String, RestClientProperties.RestConfig>> it = restRpcConfig.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, RestClientProperties.RestConfig> entry = it.next();
            String key = entry.getKey();
            RestClientProperties.RestConfig restConfig = entry.getValue();
            // Example: entries "order" and "user" with the same eight settings give the same key,
            // so "order" builds the pair and "user" receives the cached templates.
            Map<String, RestTemplate> restRpcTemplate = buildRestRpcTemplate(calculationParams(restConfig.getRestProperties()), restConfig.getRestProperties());
            if ("default-rest-rpc-client".equals(key)) {
                isNeedDefaultRpc = false;
            }
            // put replaces any entry with the same name already in the static registry, including
            // one stored by an earlier call or another instance.
            restRpcClient.put(key, buildRestClient(restRpcTemplate));
        }
        // Only added when no configured entry claimed the default name, so a configured default is
        // never overwritten here.
        if (isNeedDefaultRpc) {
            restRpcClient.put("default-rest-rpc-client", defaultRestClient);
        }
    }

    void buildRestPath() {
        Map<String, RestTemplate> defaultRestClient = new HashMap<>(2);
        defaultRestClient.put("microservices", super.buildRestTemplateOnOkHttp(new RestClientProperties.RestProperties(), interceptor.get("interceptorRestFlag")));
        // Path and rpc defaults differ only in the monomer interceptor: "interceptorPathFlag"
        // here, "interceptorRpcFlag" for rpc.
        defaultRestClient.put("monomer", super.buildRestTemplateOnOkHttp(new RestClientProperties.RestProperties(), interceptor.get("interceptorPathFlag")));
        Map<String, RestClientProperties.RestConfig> restPathConfig = restClientProperties.getRestPath();
        if (CollectionUtils.isEmpty(restPathConfig)) {
            restPathClient.put("default-rest-path-client", defaultRestClient);
            return;
        }
        boolean isNeedDefault = true;
        for (Iterator<Map.Entry<String, RestClientProperties.RestConfig>> it = restPathConfig.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, RestClientProperties.RestConfig> entry = it.next();
            String key = entry.getKey();
            RestClientProperties.RestConfig restConfig = entry.getValue();
            // The path cache is kept apart from the rpc cache because the monomer templates carry
            // different interceptors, so equal settings still give distinct templates per group.
            Map<String, RestTemplate> restTemplate = buildRestPathTemplate(calculationParams(restConfig.getRestProperties()), restConfig.getRestProperties());
            if ("default-rest-path-client".equals(key)) {
                isNeedDefault = false;
            }
            restPathClient.put(key, buildRestClient(restTemplate));
        }
        if (isNeedDefault) {
            restPathClient.put("default-rest-path-client", defaultRestClient);
        }
    }

    void buildRestInner() {
        RestClientProperties.RestProperties restProperties = null;
        Map<String, RestClientProperties.RestConfig> restInnerConfig = restClientProperties.getRestInner();
        if (CollectionUtils.isEmpty(restInnerConfig)) {
            restProperties = new RestClientProperties.RestProperties();
        } else {
            // When the inner config is non-empty, only its "beat" entry is read and any other keys
            // are ignored.
            restProperties = restInnerConfig.get("beat").getRestProperties();
        }
        // The inner client is built without interceptors and is always stored under
        // "innerRestBeat".
        restInnerClient.put("innerRestBeat", super.buildRestTemplateOnOkHttp(restProperties, null));
    }


    /**
     * Templates are cached per parameter string so equal configurations share one pair of clients.
     */
    private Map<String, RestTemplate> buildRestPathTemplate(String params, RestClientProperties.RestProperties restProperties) {
        // The first check runs without the lock on the concurrent map; the second, inside the
        // lock, stops two threads from both building a pair for the same key, and the get below
        // then returns whichever pair was stored.
        if (!calculationRestPathTemplate.containsKey(params)) {
            synchronized (calculationRestPathTemplate) {
                if (!calculationRestPathTemplate.containsKey(params)) {
                    Map<String, RestTemplate> restMap = new HashMap<>(2);
                    restMap.put("microservices", super.buildRestTemplateOnOkHttp(restProperties, interceptor.get("interceptorRestFlag")));
                    restMap.put("monomer", super.buildRestTemplateOnOkHttp(restProperties, interceptor.get("interceptorPathFlag")));
                    calculationRestPathTemplate.put(params, restMap);
                }
            }
        }
        return calculationRestPathTemplate.get(params);
    }

    /**
     * Same double-checked build as the path cache, but the monomer template takes the rpc
     * interceptors.
     */
    private Map<String, RestTemplate> buildRestRpcTemplate(String params, RestClientProperties.RestProperties restProperties) {
        if (!calculationRestRpcTemplate.containsKey(params)) {
            synchronized (calculationRestRpcTemplate) {
                if (!calculationRestRpcTemplate.containsKey(params)) {
                    Map<String, RestTemplate> restMap = new HashMap<>(2);
                    restMap.put("microservices", super.buildRestTemplateOnOkHttp(restProperties, interceptor.get("interceptorRestFlag")));
                    restMap.put("monomer", super.buildRestTemplateOnOkHttp(restProperties, interceptor.get("interceptorRpcFlag")));
                    calculationRestRpcTemplate.put(params, restMap);
                }
            }
        }
        return calculationRestRpcTemplate.get(params);
    }


    /**
     * The cache key holds the pool, timeout and retry settings. All setters run, so
     * RestParamsBuild's own defaults never reach the key.
     */
    private String calculationParams(RestClientProperties.RestProperties restProperties) {
        // The getter order here does not affect the key, since toString writes the fields in a
        // fixed order.
        return new RestParamsBuild()
                .connectTimeOut(restProperties.getConnectTimeOut())
                .poolMaxIdleConnections(restProperties.getPoolMaxIdleConnections())
                .poolKeepAliveDuration(restProperties.getPoolKeepAliveDuration())
                .writeTimeOut(restProperties.getWriteTimeOut())
                .readTimeOut(restProperties.getReadTimeOut())
                .retryOnConnectionFailure(restProperties.isRetryOnConnectionFailure())
                .maxRetry(restProperties.getMaxRetry())
                .timeOutRetry(restProperties.isTimeOutRetry())
                .toString();
    }


    /**
     * Turns the eight settings into one string used as a cache key.
     */
    static class RestParamsBuild {

        private int poolMaxIdleConnections = 100;

        private int poolKeepAliveDuration = 10;

        private int connectTimeOut = 30000;

        private int writeTimeOut = 60000;

        private int readTimeOut = 60000;

        private boolean retryOnConnectionFailure = false;

        private int maxRetry = 3;

        private boolean timeOutRetry = false;

        public RestParamsBuild poolKeepAliveDuration(int poolKeepAliveDuration) {
            this.poolKeepAliveDuration = poolKeepAliveDuration;
            return this;
        }

        public RestParamsBuild poolMaxIdleConnections(int poolMaxIdleConnections) {
            this.poolMaxIdleConnections = poolMaxIdleConnections;
            return this;
        }

        public RestParamsBuild connectTimeOut(int connectTimeOut) {
            this.connectTimeOut = connectTimeOut;
            return this;
        }

        public RestParamsBuild writeTimeOut(int writeTimeOut) {
            this.writeTimeOut = writeTimeOut;
            return this;
        }

        public RestParamsBuild readTimeOut(int readTimeOut) {
            this.readTimeOut = readTimeOut;
            return this;
        }

        public RestParamsBuild retryOnConnectionFailure(boolean retryOnConnectionFailure) {
            this.retryOnConnectionFailure = retryOnConnectionFailure;
            return this;
        }

        public RestParamsBuild maxRetry(int maxRetry) {
            this.maxRetry = maxRetry;
            return this;
        }

        public RestParamsBuild timeOutRetry(boolean timeOutRetry) {
            this.timeOutRetry = timeOutRetry;
            return this;
        }

        @Override
        public String toString() {
            // Field order is fixed, so equal settings give equal keys. With the built-in values
            // the key is
            // "poolMaxIdleConnections=100&poolKeepAliveDuration=10&connectTimeOut=30000&writeTimeOut=60000&readTimeOut=60000&retryOnConnectionFailure=false&maxRetry=3&timeOutRetry=false".
            return "poolMaxIdleConnections=" + poolMaxIdleConnections
                    + "&poolKeepAliveDuration=" + poolKeepAliveDuration
                    + "&connectTimeOut=" + connectTimeOut
                    + "&writeTimeOut=" + writeTimeOut
                    + "&readTimeOut=" + readTimeOut
                    + "&retryOnConnectionFailure=" + retryOnConnectionFailure
                    + "&maxRetry=" + maxRetry
                    + "&timeOutRetry=" + timeOutRetry;
        }
    }


}
