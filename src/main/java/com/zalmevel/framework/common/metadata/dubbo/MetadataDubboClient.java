/*
 * Keeps two static registries of Dubbo provider metadata keyed by the md5 of the service key: one
 * for this application, replaced whole, and one per remote application, replaced or removed by
 * name. Writers are synchronized; readers take no lock and rely on the volatile reference and the
 * ConcurrentHashMap. Lookups by interface, group and version build the service key, hash it and
 * gather matching providers, putting this application first when its scope allows remote calls.
 */
package com.zalmevel.framework.common.metadata.dubbo;

import com.alibaba.nacos.common.utils.MD5Utils;
import com.zalmevel.framework.common.constant.RpcScope;
import com.zalmevel.framework.common.util.RpcServiceKeyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Dubbo提供者元数据：当前应用的提供者（解析dubbo xml得到，key为服务key的md5，默认项的key为应用名），
 * 以及从配置中心同步的各应用提供者（应用名 -> (md5 -> 元数据)）。
 */
public final class MetadataDubboClient {

    /**
     * 当前应用的提供者，md5 -> 元数据
     */
    private static volatile Map<String, MetadataDubbo> currentMetadataDubboProviderMap = Collections.emptyMap();

    /**
     * 配置中心simple数据中的提供者，应用名 -> (md5 -> 元数据)
     */
    private static final Map<String, Map<String, MetadataDubbo>> simpleMetadataDubboProviderMap = new ConcurrentHashMap<>();

    private MetadataDubboClient() {
    }

    public static synchronized void setCurrentMetadataDubboProviders(Collection<MetadataDubbo> metadataDubbos) {
        // Builds a fresh map and publishes it with one volatile write, so readers see the old or
        // the new set, never a half-built one; null input gives an empty map.
        currentMetadataDubboProviderMap = Collections.unmodifiableMap(toMd5Map(metadataDubbos));
    }

    /**
     * Returns the unmodifiable map itself, so callers cannot change it.
     */
    public static Map<String, MetadataDubbo> getCurrentMetadataDubboProviderMap() {
        return currentMetadataDubboProviderMap;
    }

    /**
     * Returns the live map rather than a copy; iterating it is weakly consistent while writers
     * run.
     */
    public static Map<String, Map<String, MetadataDubbo>> getSimpleMetadataDubboProviderMap() {
        return simpleMetadataDubboProviderMap;
    }

    /**
     * 以配置中心中该应用的提供者列表替换本地的记录
     */
    public static synchronized void addMetadataDubboProviders(String serviceName, Collection<MetadataDubbo> metadataDubbos) {
        // Replaces any earlier map for this name whole; a null collection stores an empty map
        // instead of removing the entry.
        simpleMetadataDubboProviderMap.put(serviceName, toMd5Map(metadataDubbos));
    }

    public static synchronized void removeSimpleMetadataDubboProviders(String serviceName) {
        simpleMetadataDubboProviderMap.remove(serviceName);
    }

    /**
     * 移除配置中心已不存在（或已变更）的应用
     */
    public static synchronized void syncConfigCenterSimpleMetadataDubboProviders(Set<String> removeServiceNames) {
        if (removeServiceNames != null) {
            // Names not present are ignored, and a null set does nothing.
            removeServiceNames.forEach(simpleMetadataDubboProviderMap::remove);
        }
    }

    public static String getMd5OfServiceKey(String serviceKey) {
        // Hex MD5 of the key's UTF-8 bytes; equal keys always give the same 32-character id.
        return MD5Utils.md5Hex(serviceKey, "UTF-8");
    }

    /**
     * 提供该md5服务的元数据，当前应用（可远程调用的）在前
     */
    public static List<MetadataDubbo> getMetadataDubboProviders(String md5) {
        List<MetadataDubbo> providers = new ArrayList<>();
        MetadataDubbo current = currentMetadataDubboProviderMap.get(md5);
        // The local entry is offered only when its scope supports remote calls, yet current is
        // still used below to skip its own application even when left out here.
        if (current != null && RpcScope.supportRemote(current.getScope())) {
            providers.add(current);
        }
        // Remote entries follow ConcurrentHashMap iteration order, not the order they were added.
        simpleMetadataDubboProviderMap.forEach((serviceName, metadataDubboMap) -> {
            MetadataDubbo metadataDubbo = metadataDubboMap.get(md5);
            // Skips the config-center copy of this application. Example: current app A, remote
            // maps for A and B gives [A(local), B]; if A's scope is not remote, the result is [B].
            if (metadataDubbo != null && (current == null || !serviceName.equals(current.getServiceName()))) {
                providers.add(metadataDubbo);
            }
        });
        return providers;
    }

    public static List<String> getServiceNamesOfProvider(String md5) {
        // LinkedHashSet drops repeated names while keeping provider order, so the first name stays
        // the preferred one.
        Set<String> serviceNames = new LinkedHashSet<>();
        getMetadataDubboProviders(md5).forEach(it -> serviceNames.add(it.getServiceName()));
        return new ArrayList<>(serviceNames);
    }

    public static List<String> listServiceNameOfProvider(String interfaceName, String group, String version) {
        return getServiceNamesOfProvider(getMd5OfServiceKey(RpcServiceKeyUtils.buildServiceKeyByOfficial(group, interfaceName, version)));
    }

    /**
     * @return 第一个提供者的应用名，没有则为null
     */
    public static String getServiceNameOfProvider(String interfaceName, String group, String version) {
        List<String> serviceNames = listServiceNameOfProvider(interfaceName, group, version);
        // The first is the current application when it qualifies, otherwise whichever remote
        // application iteration reaches first.
        return serviceNames.isEmpty() ? null : serviceNames.get(0);
    }

    private static Map<String, MetadataDubbo> toMd5Map(Collection<MetadataDubbo> metadataDubbos) {
        // LinkedHashMap keeps input order; a later entry with the same md5 replaces the value but
        // keeps the first position.
        Map<String, MetadataDubbo> map = new LinkedHashMap<>();
        if (metadataDubbos != null) {
            metadataDubbos.forEach(it -> map.put(it.getMd5(), it));
        }
        return map;
    }

    /**
     * 一个dubbo服务的元数据
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MetadataDubbo {
        private String serviceName;
        private String md5;
        private String interfaceName;
        private String group;
        private String version;
        private String ref;
        /**
         * Read by RpcScope.supportRemote to decide whether this application's own entry is offered
         * to callers.
         */
        private String scope;
        /**
         * Builder-made instances start with an empty mutable map instead of null.
         */
        @Builder.Default
        private Map<String, String> parameters = new HashMap<>();

        /**
         * dubbo的服务key，例如：example/com.Foo:1.0.0
         */
        public String getServiceKey() {
            // Recomputed on every call from group, interface and version; it is not checked
            // against md5.
            return RpcServiceKeyUtils.buildServiceKeyByOfficial(group, interfaceName, version);
        }

        /**
         * 其他应用调用所需的数据（simple）
         */
        public Map<String, Object> toRequireMap() {
            // Leaves out ref and scope; the LinkedHashMap fixes the key order, and parameters is
            // put by reference, not copied.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("serviceName", serviceName);
            map.put("md5", md5);
            map.put("interfaceName", interfaceName);
            map.put("group", group);
            map.put("version", version);
            map.put("parameters", parameters);
            return map;
        }

        /**
         * 全部数据（full）
         */
        public Map<String, Object> toFullMap() {
            // Adds to the map from toRequireMap, so ref and scope come last.
            Map<String, Object> map = toRequireMap();
            map.put("ref", ref);
            map.put("scope", scope);
            return map;
        }
    }
}
