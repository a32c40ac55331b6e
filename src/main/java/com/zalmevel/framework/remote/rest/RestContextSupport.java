/*
 * Holds three static registries shared by every subclass instance. Two of them map a config name
 * or path to a map from balancer-strategy name to RestContext, and the third is a flat map of
 * built-in contexts. RestContextFactory writes them and RestClientFactory reads them.
 */
package com.zalmevel.framework.remote.rest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RestClient存储
 * @packagename: com.zalmevel.framework.remote.rest
 */
public abstract  class RestContextSupport extends BaseRestContextFactory {

    /**
     * 客户端--不同url对应不同RestContext
     */
    protected static Map<String, Map<String, RestContext>> restPathClient = new ConcurrentHashMap<>();

    /**
     * 客户端--不同接口对应不同RestContext
     */
    protected static Map<String, Map<String, RestContext>> restRpcClient = new ConcurrentHashMap<>();


    /**
     * 客户端--不同功能对应不同RestContext
     */
    protected static Map<String, RestContext> restInnerClient = new ConcurrentHashMap<>();


    /**
     * 获取内置Rest客户端
     * @return
     */
    protected static Map<String, RestContext> getRestInnerClient() {
        // Returns the live map, so RestContextFactory's put of the heartbeat context is visible to
        // getInnerBeatRestContext.
        return restInnerClient;
    }

    /**
     * 获取Rest客户端
     * @return
     */
    protected Map<String, Map<String, RestContext>> getRestPathClient() {
        // Returns the shared static map itself, so writes through it reach every instance.
        return restPathClient;
    }

    /**
     * 获取Rest客户端
     * @return
     */
    protected Map<String, Map<String, RestContext>> getRestRpcClient() {
        return restRpcClient;
    }
}
