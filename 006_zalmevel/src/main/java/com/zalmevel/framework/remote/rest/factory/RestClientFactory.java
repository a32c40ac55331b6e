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

    protected abstract BalancerStrategy getBalancerMode();

    /**
     * Static caches keyed by service key or path alone and shared by every subclass. The first
     * subclass to resolve a key fixes the context cached for every balancer mode.
     */
    private final static Map<String, RestContext> restRpcClientCache = Maps.newConcurrentMap();

    private final static Map<String, RestContext> restClientCache = Maps.newConcurrentMap();

    protected RestContext getRestContextByRpc(String serviceKey){
        //从缓存获取
        if (restRpcClientCache.containsKey(serviceKey)){
            return restRpcClientCache.get(serviceKey);
        }

        //如果有配置，取配置中的客户端
        Map<String,RestContext> restContextMap = getRestRpcClient().get(serviceKey);
        RestContext restContext = null;
        if (CollectionUtils.isEmpty(restContextMap)){
            //如果没有配置，取默认的策略
            restContext = getRestRpcClient().get("default-rest-rpc-client").get(getBalancerMode().name());
            if (null == restContext){
                throw new RemoteException("Default restContext is null by rest rpc");
            }
        }else {
            restContext =  restContextMap.get(getBalancerMode().name());
        }

        restRpcClientCache.put(serviceKey,restContext);
        return restContext;
    }

    /**
     * Path keys are Ant patterns; when several match, the map's iteration order decides which one
     * wins. Caching is per exact path, so each distinct path adds an entry.
     */
    protected RestContext getRestContextByPath(String path){
        //从缓存获取
        if (restClientCache.containsKey(path)){
            return restClientCache.get(path);
        }

        RestContext restContext;
        //如果有配置，取配置中的客户端,符合Antpath规范
        Optional<Map<String, RestContext>> result = getRestPathClient().entrySet().stream()
                .filter(item -> RestUtils.matchPath(path,item.getKey()))
                .map(Map.Entry::getValue).findFirst();

        if (result.isPresent()){
            restContext = result.get().get(getBalancerMode().name());
        }else {
            //如果没有配置，取默认的策略
            restContext = getRestPathClient().get("default-rest-path-client").get(getBalancerMode().name());
            if (null == restContext){
                throw new RemoteException("Default restContext is null by rest path");
            }
        }

        restClientCache.put(path,restContext);
        return restContext;
    }

    /**
     * Returns null while the inner map lacks this key, as in the initial empty map.
     */
    public static RestContext getInnerBeatRestContext(){
        //默认只有一份
        return getRestInnerClient().get("inner-beat-rest-client");
    }
}
