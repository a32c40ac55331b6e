/*
 * Builds JVM system-property keys for RPC services and reads them. A service path, with an
 * optional group and version, is joined with "/" and then wrapped as "rpcservice.<key>.ref" to
 * look up a provider or test whether one exists.
 */
package com.zalmevel.framework.remote.common.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 远程RPC工具类
 */
public class RemoteRpcUtils {

    //RPC服务key前缀
    public final static String RPC_SERVICE_PREFIX_START = "rpcservice.";
    //RPC服务key后缀
    public final static String RPC_SERVICE_PREFIX_END = ".ref";

    /***
     * 转换RPC Key的格式，将:替换为/
     * @param key RPC Key
     * @return 转换后的RPC Key
     */
    public static String convertRpcKey(String key){
        // Replaces every ":", so "g:svc:1" becomes "g/svc/1", the same slash form that the
        // three-argument buildRpcKey produces.
        return key.replace(":","/");
    }


    public static String buildRpcKey(String key){
        return  String.format(RemoteRpcUtils.RPC_SERVICE_PREFIX_START+"%s"+RemoteRpcUtils.RPC_SERVICE_PREFIX_END,key);
    }

    public static String buildRpcScopeKey(String key){
        return  String.format(RemoteRpcUtils.RPC_SERVICE_PREFIX_START+"%s"+".scope",key);
    }

    /**
     * A null or empty group or version is left out, so ("svc", null, "1") gives "svc/1".
     */
    public static String buildRpcKey(String path,String group,String version){
        StringBuilder buf         = new StringBuilder();
        if(StringUtils.isNotEmpty(group)){
            buf.append(group).append("/");
        }
        buf.append(path);
        if(StringUtils.isNotEmpty(version)){
            buf.append("/").append(version);
        }
        return buf.toString();
    }

    public static String getRpcProviderOfBean(String serviceName, String group, String version){
        // ("svc", "g", "1") becomes "g/svc/1" and then "rpcservice.g/svc/1.ref"; an unset property
        // yields null.
        return System.getProperty(buildRpcKey(buildRpcKey(serviceName,group,version)));
    }

    public static boolean isExistRpcKey(String rpcKey){
        // Takes the bare key, because the prefix and suffix are added here.
        return System.getProperties().containsKey(buildRpcKey(rpcKey));
    }
}
