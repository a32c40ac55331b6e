/*
 * Fills the static registries of RestContextSupport from RestClientProperties when
 * buildRestContextModel is called once after construction. For each rest-rpc and rest-path config
 * entry it turns the entry's RestProperties into a key string, then builds or reuses one
 * RestContext per global interceptor under that key. It keeps only contexts whose key is a
 * balancer strategy name allowed for that registry and stores them under the config name. It then
 * registers the heartbeat context and adds default entries built from the global properties.
 * Entries with equal properties share the same context objects through restContextModelData.
 */
package com.zalmevel.framework.remote.rest;

import com.google.common.collect.Lists;
import com.zalmevel.framework.remote.properties.RestClientProperties;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.http.client.ClientHttpRequestInterceptor;

/**
 * 对Rest客户端上下文的构建
 * @packagename: com.zalmevel.framework.remote.rest
 */
public class RestContextFactory extends RestContextSupport {

    /**
     * 对于不同拦截器创建不同的客户端上下文，然后以内容命名，以参数进行模型构建
     *
     */
    protected final Map<String, Map<String, RestContext>> restContextModelData = new ConcurrentHashMap<>();

    /**
     * Rest配置
     */
    private RestClientProperties restClientProperties;

    /**
     * 全局Rest拦截器
     */
    private List<ClientHttpRequestInterceptor> interceptor;

    /**
     * The interceptor list must be non-null by the time buildRestContextModel runs, because
     * calculationRestContext iterates it directly.
     */
    public RestContextFactory(RestClientProperties restClientProperties, List<ClientHttpRequestInterceptor> interceptor) {
        this.restClientProperties = restClientProperties;
        this.interceptor = interceptor;
    }

    /**
     * 构建Rest上下文环境-Rest多策略构建
     */
    public void buildRestContextModel() {
        // 定义策略
        List<String> restBalancer = Lists.newArrayList(BalancerStrategy.SERVICE_NAME.name(), BalancerStrategy.PATH.name());
        // The rpc registry keeps SERVICE_NAME and INTERFACE contexts, while the path registry
        // keeps SERVICE_NAME and PATH contexts.
        List<String> restRpcBalancer = Lists.newArrayList(BalancerStrategy.SERVICE_NAME.name(), BalancerStrategy.INTERFACE.name());
        // 获取主配置
        buildRestContextModel(restClientProperties.getRestRpc(), restRpcClient, restRpcBalancer);
        buildRestContextModel(restClientProperties.getRestPath(), restPathClient, restBalancer);
        // Runs before the defaults are added, and a repeated call replaces the earlier heartbeat
        // context.
        buildInnerRestContext();
        // 构建默认配置
        Map<String, RestContext> restContext = calculationRestContext(calculationParams(restClientProperties.getGlobal().getRestProperties()), restClientProperties.getGlobal().getRestProperties());
        // A config entry already named default-rest-rpc-client wins over the global default,
        // because the put is skipped when the key exists.
        if (!restRpcClient.containsKey("default-rest-rpc-client")) {
            restRpcClient.put("default-rest-rpc-client", filterRestContext(restContext, restRpcBalancer));
        }
        // Same rule for the path registry: a configured default-rest-path-client is left
        // untouched.
        if (!restPathClient.containsKey("default-rest-path-client")) {
            restPathClient.put("default-rest-path-client", filterRestContext(restContext, restBalancer));
        }
    }

    /**
     * RestContext模型过滤
     *
     * @param restContexts
     * @param interceptorBalancer
     * @return
     */
    private Map<String, RestContext> filterRestContext(Map<String, RestContext> restContexts, List<String> interceptorBalancer) {
        // Collectors.toMap builds a new map, so filtering never changes the shared map cached in
        // restContextModelData.
        return restContexts.entrySet().stream()
                .filter(item -> interceptorBalancer.contains(item.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * 构建内置处理器 -- 心跳检测
     */
    private void buildInnerRestContext() {
        // Uses a freshly constructed RestProperties and no interceptors, so this context ignores
        // every configured setting.
        getRestInnerClient().put("inner-beat-rest-client", super.createRestContext(new RestClientProperties.RestProperties(), null));
    }

    /**
     * 构建上下文模型
     *
     * @param restConfig
     * @param modelClient
     * @param balancerStrategy
     */
    private void buildRestContextModel(Map<String, RestClientProperties.RestConfig> restConfig, Map<String, Map<String, RestContext>> modelClient, List<String> balancerStrategy) {
        // 主配置
        for (Iterator<Map.Entry<String, RestClientProperties.RestConfig>> it = restConfig.entrySet().iterator(); it.hasNext(); ) {
            // 构建上下文环境模型 -- 模型Key缓存
            Map.Entry<String, RestClientProperties.RestConfig> entry = it.next();
            // The config name becomes the registry key that RestClientFactory later looks up by
            // service key or path pattern.
            String key = entry.getKey();
            RestClientProperties.RestConfig config = entry.getValue();
            // Configs whose pool, timeout and retry settings are identical share one set of contexts,
            // and with it the same RestTemplate and OkHttpClient instances.
            Map<String, RestContext> restContextMap = calculationRestContext(calculationParams(config.getRestProperties()), config.getRestProperties());
            // Contexts are keyed by an interceptor's toString, so only interceptors whose toString
            // equals an allowed strategy name, such as SERVICE_NAME, survive this filter.
            restContextMap = filterRestContext(restContextMap, balancerStrategy);
            // A later build with the same config name replaces the earlier entry.
            modelClient.put(key, restContextMap);
        }
    }

    /**
     * 计算RestContext
     *
     * @param params
     * @return
     */
    private Map<String, RestContext> calculationRestContext(String params, RestClientProperties.RestProperties restProperties) {
        // Double-checked locking: the outer check skips the lock once a key exists, and the inner
        // check stops two threads from both building clients for the same key.
        if (!restContextModelData.containsKey(params)) {
            synchronized (restContextModelData) {
                if (!restContextModelData.containsKey(params)) {
                    Map<String, RestContext> contexts = new HashMap<>();
                    // Each interceptor gets its own context with only that interceptor attached.
                    // Two interceptors with equal toString values collide, and the later one
                    // replaces the earlier. An empty list stores an empty map, which leaves the
                    // registry entry empty.
                    for (ClientHttpRequestInterceptor item : interceptor) {
                        contexts.put(item.toString(), super.createRestContext(restProperties, Lists.newArrayList(item)));
                    }
                    restContextModelData.put(params, contexts);
                }
            }
        }

        // Returns the cached map shared by every config with the same key, not a copy.
        return restContextModelData.get(params);
    }

    /**
     * 计算参数
     *
     * @param restProperties
     * @return
     */
    private String calculationParams(RestClientProperties.RestProperties restProperties) {
        // Produces the cache key, for example
        // poolMaxIdleConnections=100&poolKeepAliveDuration=10&connectTimeOut=30000&writeTimeOut=60000&readTimeOut=60000&retryOnConnectionFailure=false&maxRetry=3&timeOutRetry=false.
        return new RestParamsBuild().connectTimeOut(restProperties.getConnectTimeOut())
                .poolMaxIdleConnections(restProperties.getPoolMaxIdleConnections())
                .poolKeepAliveDuration(restProperties.getPoolKeepAliveDuration())
                .writeTimeOut(restProperties.getWriteTimeOut())
                .readTimeOut(restProperties.getReadTimeOut())
                .retryOnConnectionFailure(restProperties.isRetryOnConnectionFailure())
                .maxRetry(restProperties.getMaxRetry())
                .timeOutRetry(restProperties.isTimeOutRetry()).toString();
    }

    /**
     * Rest默认属性构建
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

        /**
         * Each setter returns this so calculationParams can chain all eight values before calling
         * toString.
         */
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
            // Fields are joined in a fixed order, so two RestProperties with equal values always
            // produce equal keys and share contexts.
            return "poolMaxIdleConnections=" + poolMaxIdleConnections + "&poolKeepAliveDuration=" + poolKeepAliveDuration + "&connectTimeOut=" + connectTimeOut + "&writeTimeOut=" + writeTimeOut + "&readTimeOut=" + readTimeOut + "&retryOnConnectionFailure=" + retryOnConnectionFailure + "&maxRetry=" + maxRetry + "&timeOutRetry=" + timeOutRetry;
        }
    }
}
