/*
 * Holds the published contexts in static maps: path and RPC maps keyed by config key and then by
 * balancer strategy name, and the inner map keyed by client name. Each setter swaps the whole map
 * reference rather than merging, and the initial empty maps let lookups run before anything is
 * published.
 */
package com.zalmevel.framework.remote.rest.factory;

import com.zalmevel.framework.remote.rest.RestContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description: 保存rest path、rest rpc及内部客户端，二级key为负载策略
 */
public abstract class RestContextSupport {


    private static Map<String,Map<String, RestContext>> restPathClient = new ConcurrentHashMap<>();

    private static Map<String,Map<String, RestContext>> restRpcClient = new ConcurrentHashMap<>();

    private static Map<String, RestContext> restInnerClient = new ConcurrentHashMap<>();

    public static Map<String, RestContext> getRestInnerClient() {
        return restInnerClient;
    }

    public static Map<String,Map<String, RestContext>> getRestPathClient() {
        return restPathClient;
    }

    public static Map<String,Map<String, RestContext>> getRestRpcClient() {
        return restRpcClient;
    }

    public static void setRestPathClient(Map<String,Map<String, RestContext>> restPathClient) {
        RestContextSupport.restPathClient = restPathClient;
    }

    public static void setRestRpcClient(Map<String,Map<String, RestContext>> restRpcClient) {
        RestContextSupport.restRpcClient = restRpcClient;
    }

    public static void setRestInnerClient(Map<String, RestContext> restInnerClient) {
        RestContextSupport.restInnerClient = restInnerClient;
    }
}
