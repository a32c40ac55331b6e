/*
 * Resolves the RestContext a call uses, by service key for REST-RPC and by path pattern for REST
 * path calls, reading the maps published in RestContextSupport. The subclass's balancer mode name
 * picks one context from the per-key map and is part of the cache key. Each resolved context is
 * cached statically with no eviction, so later changes to the published maps don't affect keys
 * already resolved. Without configuration the default-rest-rpc-client or default-rest-path-client
 * entry is used, and a missing default throws RemoteException.
 */
package com.zalmevel.framework.remote.rest.factory;

import com.google.common.collect.Maps;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.rest.RestContext;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;
import com.zalmevel.framework.remote.utils.RestUtils;

import java.util.Map;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

/**
 * @description: 客户端工厂
 */
public abstract class RestClientFactory extends RestContextSupport{

    /**
     * Its name() must match a key kept by DefaultRestContextFactory's strategy filter, for example
     * INTERFACE for RPC calls, or lookups find no context.
     */
    protected abstract BalancerStrategy getBalancerMode();

    /**
     * Static caches keyed by service key or path together with the balancer mode and shared by
     * every subclass. Each balancer mode caches its own context for a key.
     */
    private final static Map<String, RestContext> restRpcClientCache = Maps.newConcurrentMap();

    /**
     * Kept apart from the RPC cache so a path and a service key with the same text cannot collide.
     */
    private final static Map<String, RestContext> restClientCache = Maps.newConcurrentMap();

    /**
     * For example service key orderService with mode INTERFACE caches under
     * orderService#INTERFACE. A configured key whose map lacks the mode returns null without
     * caching, so each later call looks it up again, and it does not fall back to the default.
     */
    protected RestContext getRestContextByRpc(String serviceKey){
        String cacheKey = serviceKey + "#" + getBalancerMode().name();
        //从缓存获取
        if (restRpcClientCache.containsKey(cacheKey)){
            return restRpcClientCache.get(cacheKey);
        }

        //如果有配置，取配置中的客户端
        Map<String,RestContext> restContextMap = getRestRpcClient().get(serviceKey);
        RestContext restContext = null;
        if (CollectionUtils.isEmpty(restContextMap)){
            //如果没有配置，取默认的策略
            Map<String,RestContext> defaultMap = getRestRpcClient().get("default-rest-rpc-client");
            restContext = null == defaultMap ? null : defaultMap.get(getBalancerMode().name());
            if (null == restContext){
                throw new RemoteException("Default restContext is null by rest rpc");
            }
        }else {
            restContext =  restContextMap.get(getBalancerMode().name());
        }

        if (null != restContext){
            restRpcClientCache.put(cacheKey,restContext);
        }
        return restContext;
    }

    protected RestContext getRestContextByPath(String path){
        String cacheKey = path + "#" + getBalancerMode().name();
        //从缓存获取
        if (restClientCache.containsKey(cacheKey)){
            return restClientCache.get(cacheKey);
        }

        RestContext restContext;
        //如果有配置，取配置中的客户端,符合Antpath规范
        Optional<Map<String, RestContext>> result = getRestPathClient().entrySet().stream()
                .filter(item -> RestUtils.matchPath(path,item.getKey()))
                .map(Map.Entry::getValue).findFirst();

        // The first pattern that matches in the map's iteration order wins, so overlapping
        // patterns are not ranked by configuration order; a match whose map lacks the mode returns
        // null and is not cached.
        if (result.isPresent()){
            restContext = result.get().get(getBalancerMode().name());
        }else {
            //如果没有配置，取默认的策略
            Map<String,RestContext> defaultMap = getRestPathClient().get("default-rest-path-client");
            restContext = null == defaultMap ? null : defaultMap.get(getBalancerMode().name());
            if (null == restContext){
                throw new RemoteException("Default restContext is null by rest path");
            }
        }

        if (null != restContext){
            restClientCache.put(cacheKey,restContext);
        }
        return restContext;
    }

    /**
     * Returns null until the inner client map has been published, because the initial map is
     * empty.
     */
    public static RestContext getInnerBeatRestContext(){
        //默认只有一份
        return getRestInnerClient().get("inner-beat-rest-client");
    }
}
