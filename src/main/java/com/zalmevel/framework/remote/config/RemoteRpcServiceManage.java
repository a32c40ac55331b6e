package com.zalmevel.framework.remote.config;

import com.google.common.collect.Maps;
import com.googlecode.jsonrpc4j.JsonRpcServer;
import com.zalmevel.framework.remote.entity.BaseDubboMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * remote rpc service config
 */
public class RemoteRpcServiceManage {

    /**
     * rpc api
     */
    private static volatile List<BaseDubboMetadata> rpcApi = Collections.synchronizedList(new ArrayList<>());

    /** 记录通过RPC调用暴露的服务 */
    private static final Map<String, String> RPC_INFO_SERVER_LIST = Maps.newConcurrentMap();

    /** jsonrpc类方式实例 */
    private static final Map<String, JsonRpcServer> JSON_RPC_SERVER_LIST = Maps.newConcurrentMap();






    /**
     * get jsonServer
     * @return
     */
    public static Map<String, JsonRpcServer> getJsonRpcList() {
        // Live map; callers see and make shared changes.
        return JSON_RPC_SERVER_LIST;
    }





    /**
     * get RpcInfoList
     * @return
     */
    public static Map<String, String> getRpcInfoList() {
        // Live map; callers see and make shared changes.
        return RPC_INFO_SERVER_LIST;
    }




    /**
     * get RpcInfoByKey
     * @param key
     * @return
     */
    public static String getRpcInfoByKey(String key) {
        // A null key throws NullPointerException, since Guava's concurrent map is a
        // ConcurrentHashMap.
        if(RPC_INFO_SERVER_LIST.containsKey(key)) {
            return RPC_INFO_SERVER_LIST.get(key);
        }

        return null;
    }



    /**
     * set RpcInfoServerList
     * @param key
     * @param value
     */
    public static void setRpcInfoServerList(String key, String value) {
        // Overwrites any earlier value for the key; a null key or value throws
        // NullPointerException.
        RPC_INFO_SERVER_LIST.put(key, value);
    }



    /**
     * set setJsonRpcServerList
     * @param key
     * @param value
     */
    public static void setJsonRpcServerList(String key, JsonRpcServer value) {
        // Overwrites any earlier server for the key; a null key or value throws
        // NullPointerException.
        JSON_RPC_SERVER_LIST.put(key, value);
    }





    /**
     * get rpcApi
     * @return
     */
    public static List<BaseDubboMetadata> getRpcApi() {
        // Returns the list last stored, which starts as an empty synchronized list.
        return rpcApi;
    }



    /**
     * set rpc api
     * @param dubboApi
     */
    public static void setRpcApi(List<BaseDubboMetadata> dubboApi) {
        // Stores the given reference itself, replacing the initial synchronized wrapper.
        rpcApi = dubboApi;
    }
}
