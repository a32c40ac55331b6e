package com.zalmevel.framework.remote.rest;

import com.google.common.collect.Maps;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;
import com.zalmevel.framework.remote.utils.RestUtils;

import java.util.Map;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

/**
 * Rest请求工厂类
 * @packagename: com.zalmevel.framework.remote.rest
 */
public abstract class RestClientFactory extends RestContextSupport {

    /**
     * Rest请求缓存
     */
    private final static Map<String, RestContext> restRpcClientCache = Maps.newConcurrentMap();

    /**
     * Rest请求缓存
     */
    private final static Map<String, RestContext> restClientCache = Maps.newConcurrentMap();

    /**
     * 定义负载策略
     * @return
     */
    protected abstract BalancerStrategy getBalancerMode();

    /**
     * 获取RestContext模型
     * @param serviceKey
     * @return
     */
    protected RestContext getRestContextByRpc(String serviceKey) {
        String cacheKey = serviceKey + ":" + getBalancerMode().name();
        // 先根据缓存获取
        if (restRpcClientCache.containsKey(cacheKey)) {
            // The cache is static and keyed by serviceKey and balancer mode, so the first context resolved for
            // a key and mode is returned from then on.
            return restRpcClientCache.get(cacheKey);
        }
        Map<String, RestContext> restContextMap = getRestRpcClient().get(serviceKey);
        RestContext restContext = null;
        // Inner map keys are BalancerStrategy names. A service with no configured entry falls back
        // to the shared default client.
        if (CollectionUtils.isEmpty(restContextMap)) {
            // 获取默认值
            Map<String, RestContext> defaultMap = getRestRpcClient().get("default-rest-rpc-client");
            restContext = null == defaultMap ? null : defaultMap.get(getBalancerMode().name());
            if (null == restContext) {
                throw new RemoteException("Default restContext is null by rest rpc");
            }
        } else {
            // 获取模型
            restContext = restContextMap.get(getBalancerMode().name());
        }
        // 放入缓存
        if (null != restContext) {
            restRpcClientCache.put(cacheKey, restContext);
        }
        return restContext;
    }

    /**
     * 获取RestContext模型
     * @param path
     * @param urlVariables
     * @return
     */
    protected RestContext getRestContextByPath(String path, Object... urlVariables) {
        // The cache key is the path after variables are filled in plus the balancer mode, so each
        // distinct variable value gets its own cache entry.
        String convertPath = RestUtils.buildUrlPath(path);
        String convertPathExt = RestUtils.replaceExtPath(convertPath, urlVariables);
        String cacheKey = convertPathExt + ":" + getBalancerMode().name();
        // 先根据缓存获取
        if (restClientCache.containsKey(cacheKey)) {
            return restClientCache.get(cacheKey);
        }

        // PathVariable Rest模型策略
        Optional<Map<String, RestContext>> result = getRestPathClient().entrySet().stream()
                .filter(item -> RestUtils.matchPath(convertPathExt, item.getKey()))
                .map(Map.Entry::getValue).findFirst();
        RestContext restContext;
        // When several patterns match, the map's iteration order decides which one wins.
        if (result.isPresent()) {
            restContext = result.get().get(getBalancerMode().name());
        } else {
            // Same fallback as the RPC lookup, using the path default built from the global
            // properties.
            Map<String, RestContext> defaultMap = getRestPathClient().get("default-rest-path-client");
            restContext = null == defaultMap ? null : defaultMap.get(getBalancerMode().name());
            if (null == restContext) {
                throw new RemoteException("Default restContext is null by rest path");
            }
        }
        // 放入缓存
        if (null != restContext) {
            restClientCache.put(cacheKey, restContext);
        }
        return restContext;
    }

    /**
     * 内部心跳检测客户端--专属
     * @return
     */
    public static RestContext getInnerBeatRestContext() {
        // Filled by RestContextFactory.buildInnerRestContext. Until that runs, this returns null.
        return getRestInnerClient().get("inner-beat-rest-client");
    }
}
