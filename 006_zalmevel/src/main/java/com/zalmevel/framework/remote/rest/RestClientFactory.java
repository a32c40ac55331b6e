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
        // 先根据缓存获取
        if (restRpcClientCache.containsKey(serviceKey)) {
            // The cache is static and keyed only by serviceKey, so the first context resolved for
            // a key is returned from then on.
            return restRpcClientCache.get(serviceKey);
        }
        Map<String, RestContext> restContextMap = getRestRpcClient().get(serviceKey);
        RestContext restContext = null;
        // Inner map keys are BalancerStrategy names. A service with no configured entry falls back
        // to the shared default client.
        if (CollectionUtils.isEmpty(restContextMap)) {
            // 获取默认值
            restContext = getRestRpcClient().get("default-rest-rpc-client").get(getBalancerMode().name());
            if (null == restContext) {
                throw new RemoteException("Default restContext is null by rest rpc");
            }
        } else {
            // 获取模型
            restContext = restContextMap.get(getBalancerMode().name());
        }
        // 放入缓存
        restRpcClientCache.put(serviceKey, restContext);
        return restContext;
    }

    /**
     * 获取RestContext模型
     * @param path
     * @param urlVariables
     * @return
     */
    protected RestContext getRestContextByPath(String path, Object... urlVariables) {
        // The cache key is the path after variables are filled in, so each distinct variable value
        // gets its own cache entry.
        String convertPath = RestUtils.buildUrlPath(path);
        String convertPathExt = RestUtils.replaceExtPath(convertPath, urlVariables);
        // 先根据缓存获取
        if (restClientCache.containsKey(convertPathExt)) {
            return restClientCache.get(convertPathExt);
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
            restContext = getRestPathClient().get("default-rest-path-client").get(getBalancerMode().name());
            if (null == restContext) {
                throw new RemoteException("Default restContext is null by rest path");
            }
        }
        // 放入缓存
        restClientCache.put(convertPathExt, restContext);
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
