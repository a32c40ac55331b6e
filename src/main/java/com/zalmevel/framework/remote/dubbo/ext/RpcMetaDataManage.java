/*
 * Collects system properties shaped as rpcservice.<name>.ref and rpcservice.<name>.scope into two
 * static maps keyed by <name>, read back through the getters. init scans only on its first call,
 * so properties added after that call are never picked up.
 */
package com.zalmevel.framework.remote.dubbo.ext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class RpcMetaDataManage {
    public static final String RPC_SERVICE_PREFIX_START = "rpcservice.";

    public static final String RPC_SERVICE_REF_END = ".ref";

    public static final String RPC_SERVICE_SCOPE_END = ".scope";

    private static Map<String,String> rpcServiceRefMap = new ConcurrentHashMap<>();

    private static Map<String,String> rpcServicesScopeMap = new ConcurrentHashMap<>();

    private static AtomicBoolean initialized = new AtomicBoolean(false);

    public static void init(){

        // compareAndSet lets only the first caller do the scan, even when several threads race to
        // call init.
        if(initialized.compareAndSet(false, true)) {
            Properties properties = System.getProperties();
            // Copies the entries first, so the loop does not iterate the live Properties table.
            Set<Map.Entry<Object, Object>> copyProperties = new HashSet<>(properties.entrySet());

            Map<String, String> rpcRefCopyMap = new HashMap<>();
            Map<String, String> rpcScopeCopyMap = new HashMap<>();

            for (Map.Entry<Object, Object> entry : copyProperties) {
                String key = entry.getKey().toString();
                // For the key rpcservice.order.ref with value v1, the prefix and suffix are cut
                // off, giving order -> v1 in the ref map; keys with other endings are ignored.
                if (key.startsWith(RPC_SERVICE_PREFIX_START) && key.endsWith(RPC_SERVICE_REF_END)) {
                    String value = entry.getValue().toString();
                    key = key.substring(RPC_SERVICE_PREFIX_START.length());
                    key = key.substring(0, key.length() - RPC_SERVICE_REF_END.length());
                    rpcRefCopyMap.put(key, value);
                } else if (key.startsWith(RPC_SERVICE_PREFIX_START) && key.endsWith(RPC_SERVICE_SCOPE_END)) {
                    String value = entry.getValue().toString();
                    key = key.substring(RPC_SERVICE_PREFIX_START.length());
                    key = key.substring(0, key.length() - RPC_SERVICE_SCOPE_END.length());
                    rpcScopeCopyMap.put(key, value);
                }
            }

            // Results are staged in plain maps and merged at the end; putAll adds to, and
            // overwrites, whatever the shared maps already hold.
            rpcServiceRefMap.putAll(rpcRefCopyMap);
            rpcServicesScopeMap.putAll(rpcScopeCopyMap);
        }
    }

    /**
     * Returns the shared map itself, so changes a caller makes are seen by every other reader.
     */
    public static Map<String, String> getRpcServiceRefMap() {
        return rpcServiceRefMap;
    }

    public static Map<String,String> getRpcServicesScopeMap(){
        return rpcServicesScopeMap;
    }
}
