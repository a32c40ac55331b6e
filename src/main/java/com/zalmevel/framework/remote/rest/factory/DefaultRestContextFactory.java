/*
 * Builds every RestContext and publishes them through RestContextSupport. Each distinct set of
 * connection and retry parameters gets one context per interceptor, cached in restContextModelData
 * under the parameter string and then the interceptor's toString(). Those maps are filtered down
 * to balancer strategy names: SERVICE_NAME and INTERFACE for rest-rpc entries, SERVICE_NAME and
 * PATH for rest-path entries. So only interceptors whose toString() equals one of those names stay
 * reachable. The global properties supply the two default entries, and a separate interceptor-less
 * context serves the inner beat client.
 */
package com.zalmevel.framework.remote.rest.factory;

import com.google.common.collect.Lists;
import com.zalmevel.framework.remote.properties.RestClientProperties;
import com.zalmevel.framework.remote.rest.RestContext;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.http.client.ClientHttpRequestInterceptor;

/**
 * @description: 创建默认的rest客户端
 * restRpc：针对rpc配置的客户端，按SERVICE_NAME、INTERFACE负载策略过滤
 * restPath：针对rest path配置的客户端，按SERVICE_NAME、PATH负载策略过滤
 * restContextModelData：按连接参数缓存，针对不同的拦截器创建不同的客户端
 */
public class DefaultRestContextFactory extends AbstractRestContextFactory  implements RestContextFactory {

    /**
     * Outer key is the string from calculationParams, inner key an interceptor's toString(); an
     * inner map is shared by every config whose parameters match.
     */
    protected final Map<String,Map<String,RestContext>> restContextModelData = new ConcurrentHashMap<>();

    private RestClientProperties restClientProperties;
    /**
     * Must be non-null because calculationRestContext iterates it directly; an empty list produces
     * empty context maps.
     */
    private List<ClientHttpRequestInterceptor> interceptor;

    public DefaultRestContextFactory(RestClientProperties restClientProperties,List<ClientHttpRequestInterceptor> interceptor) {
        this.restClientProperties = restClientProperties;
        this.interceptor = interceptor;
    }

    /**
     * Configured and default entries go into local maps that are published only when the matching
     * default key is missing from RestContextSupport. On a second call the defaults are already
     * present, so neither the new defaults nor the newly built configured entries replace what was
     * published. The inner client map, by contrast, is replaced on every call.
     */
    @Override
    public void createRestContext() {
        Map<String,Map<String,RestContext>> restRpcClient = new HashMap<>();
        Map<String,Map<String,RestContext>> restPathClient = new HashMap<>();
        List<String> restBalancer = Lists.newArrayList(BalancerStrategy.SERVICE_NAME.name(), BalancerStrategy.PATH.name());
        List<String> restRpcBalancer = Lists.newArrayList(BalancerStrategy.SERVICE_NAME.name(), BalancerStrategy.INTERFACE.name());

        //处理自定义的RestRpc和RestPath
        buildRestContextModel(restClientProperties.getRestRpc(),restRpcClient,restRpcBalancer);
        buildRestContextModel(restClientProperties.getRestPath(),restPathClient,restBalancer);
        //创建自己的inner客户端
        buildInnerRestContext();
        //初始化Global的RestContext
        Map<String, RestContext> restContext = calculationRestContext(calculationParams(restClientProperties.getGlobal().getRestProperties()), restClientProperties.getGlobal().getRestProperties());
        //如果存在已经初始化默认的客户端，跳过
        if (!RestContextSupport.getRestRpcClient().containsKey("default-rest-rpc-client")){
            restRpcClient.put("default-rest-rpc-client",filterRestContext(restContext,restRpcBalancer));
            RestContextSupport.setRestRpcClient(restRpcClient);
        }

        if (!RestContextSupport.getRestPathClient().containsKey("default-rest-path-client")){
            restPathClient.put("default-rest-path-client",filterRestContext(restContext,restBalancer));
            RestContextSupport.setRestPathClient(restPathClient);
        }
    }

    /**
     * Keeps only entries whose key appears in the strategy list; since keys are interceptor
     * toString() values, this is where contexts get matched to balancer strategy names. The result
     * is a new map, so the cached map is never modified.
     */
    private Map<String,RestContext> filterRestContext(Map<String, RestContext> restContexts,List<String> interceptorBalancer){
        return restContexts.entrySet().stream().filter(item -> interceptorBalancer.contains(item.getKey())).collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue));
    }

    /**
     * Uses a default-constructed RestProperties and no interceptors, bypasses the parameter cache
     * and replaces the whole inner map.
     */
    private void buildInnerRestContext(){
        Map<String,RestContext> restInnerClient = new HashMap<>(1);
        //只创建内部beat客户端
        restInnerClient.put("inner-beat-rest-client",super.createRestContext(new RestClientProperties.RestProperties(),null));
        RestContextSupport.setRestInnerClient(restInnerClient);
    }

    /**
     * Each configured key gets its own filtered strategy map. Configs with identical connection
     * and retry params share the same underlying contexts.
     */
    private void buildRestContextModel(Map<String, RestClientProperties.RestConfig> restConfig,Map<String,Map<String,RestContext>> modelClient,List<String> balancerStrategy){
        // restConfig must be non-null since entrySet is called on it; an empty map adds no keys.
        for (Iterator<Map.Entry<String, RestClientProperties.RestConfig>> it = restConfig.entrySet().iterator(); it.hasNext();){
            Map.Entry<String, RestClientProperties.RestConfig> entry = it.next();
            String key = entry.getKey();
            RestClientProperties.RestConfig config = entry.getValue();

            Map<String, RestContext> restContextMap = calculationRestContext(calculationParams(config.getRestProperties()), config.getRestProperties());
            //根据注册的策略进行过滤
            restContextMap = filterRestContext(restContextMap, balancerStrategy);

            modelClient.put(key,restContextMap);
        }
    }

    /**
     * The unlocked check works because the map is concurrent, and the locked recheck keeps two
     * threads from building the same set. Interceptors with equal toString() overwrite each other.
     */
    private Map<String,RestContext> calculationRestContext(String params,
                                                           RestClientProperties.RestProperties restProperties){
        //相同参数只创建一次，每个拦截器一个客户端
        if (!restContextModelData.containsKey(params)){
            synchronized (restContextModelData){
                if (!restContextModelData.containsKey(params)){
                    Map<String,RestContext> contexts = new HashMap<>();
                    for (ClientHttpRequestInterceptor item : interceptor){
                        contexts.put(item.toString(), super.createRestContext(restProperties, Lists.newArrayList(item)));
                    }
                    restContextModelData.put(params,contexts);
                }
            }
        }

        return restContextModelData.get(params);
    }

    /**
     * Example: 50 idle connections, 300000 keep-alive, 3000/5000/5000 timeouts and no retry give
     * "poolMaxIdleConnections=50&poolKeepAliveDuration=300000&connectTimeOut=3000&writeTimeOut=5000&readTimeOut=5000&retryOnConnectionFailure=false&maxRetry=0&timeOutRetry=false".
     */
    private String calculationParams(RestClientProperties.RestProperties restProperties){
        // Every builder field is overwritten here, so the builder's defaults never reach the key;
        // two configs share contexts only when all eight values match.
        return new RestParamsBuild().
                connectTimeOut(restProperties.getConnectTimeOut())
                .poolMaxIdleConnections(restProperties.getPoolMaxIdleConnections())
                .poolKeepAliveDuration(restProperties.getPoolKeepAliveDuration())
                .writeTimeOut(restProperties.getWriteTimeOut())
                .readTimeOut(restProperties.getReadTimeOut())
                .retryOnConnectionFailure(restProperties.isRetryOnConnectionFailure())
                .maxRetry(restProperties.getMaxRetry())
                .timeOutRetry(restProperties.isTimeOutRetry()).toString();
    }

    /**
     * Produces the cache key string; its field defaults matter only for setters that are not
     * called.
     */
    static class RestParamsBuild{

        private int poolMaxIdleConnections = 100;
        private int poolKeepAliveDuration = 10;
        private int connectTimeOut = 30000;
        private int writeTimeOut = 60000;
        private int readTimeOut = 60000;
        private boolean retryOnConnectionFailure = false;
        private int maxRetry = 3;
        private boolean timeOutRetry = false;

        public RestParamsBuild poolKeepAliveDuration(int poolKeepAliveDuration){
            this.poolKeepAliveDuration = poolKeepAliveDuration;
            return this;
        }

        public RestParamsBuild poolMaxIdleConnections(int poolMaxIdleConnections){
            this.poolMaxIdleConnections = poolMaxIdleConnections;
            return this;
        }

        public RestParamsBuild connectTimeOut(int connectTimeOut){
            this.connectTimeOut = connectTimeOut;
            return this;
        }

        public RestParamsBuild writeTimeOut(int writeTimeOut){
            this.writeTimeOut = writeTimeOut;
            return this;
        }

        public RestParamsBuild readTimeOut(int readTimeOut){
            this.readTimeOut = readTimeOut;
            return this;
        }

        public RestParamsBuild retryOnConnectionFailure(boolean retryOnConnectionFailure){
            this.retryOnConnectionFailure = retryOnConnectionFailure;
            return this;
        }

        public RestParamsBuild maxRetry(int maxRetry){
            this.maxRetry = maxRetry;
            return this;
        }

        public RestParamsBuild timeOutRetry(boolean timeOutRetry){
            this.timeOutRetry = timeOutRetry;
            return this;
        }

        @Override
        public String toString() {
            // The key's field order is fixed here, independent of the order in which the setters
            // were called.
            return "poolMaxIdleConnections=" + poolMaxIdleConnections +
                    "&poolKeepAliveDuration=" + poolKeepAliveDuration +
                    "&connectTimeOut=" + connectTimeOut +
                    "&writeTimeOut=" + writeTimeOut +
                    "&readTimeOut=" + readTimeOut +
                    "&retryOnConnectionFailure=" + retryOnConnectionFailure +
                    "&maxRetry=" + maxRetry +
                    "&timeOutRetry=" + timeOutRetry;
        }
    }
}
