/*
 * Builds and caches Alibaba Cloud SDK clients and builds the CommonRequest objects for the
 * /diamond-ops/pop/configuration endpoint. One field holds the client built from the username and
 * password system properties. A concurrent map holds clients built from request fields, keyed as
 * address:namespace:username:password. Both getAcsClient methods are static synchronized, so only
 * one caller at a time builds and stores a client. The buildRequest overloads take domain, group
 * and namespace from the request when present, otherwise from ConfigCenterAdapterConfig or system
 * properties, and add Content and Type for writes.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.edas;

import com.alibaba.nacos.client.config.utils.SnapShotSwitch;
import com.aliyuncs.CommonRequest;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.zalmevel.framework.configcenter.sdk.client.models.BaseConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.UpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig;
import com.zalmevel.framework.configcenter.sdk.inner.util.CollectionUtils;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class EdasUtil {
    /**
     * Once set, this client is returned by every later no-argument getAcsClient call and is never
     * replaced.
     */
    private static DefaultAcsClient acsClient;
    /**
     * Entries are only added, never removed, so each distinct address, namespace and credential
     * combination keeps its own client for the life of the class.
     */
    private static Map<String,DefaultAcsClient> acsClientMap=new ConcurrentHashMap<>();

    /**
     * Once a client has been built here, the first branch always returns it. While no per-request
     * client is cached, the first call builds one from the username and password system properties
     * with an empty region id and keeps it. If per-request clients exist, it returns the one keyed
     * by the default address, namespace, username and password, or builds and keeps that client
     * when none matches.
     */
    public static synchronized DefaultAcsClient getAcsClient() {
        if (Objects.nonNull(acsClient)) {
            return acsClient;
        } else if (Objects.isNull(acsClient) && CollectionUtils.isEmpty(acsClientMap)) {
            acsClient = buildDefaultAcsClient();
            return acsClient;
        } else if (!CollectionUtils.isEmpty(acsClientMap) && Objects.isNull(acsClient)) {
            String cacheKey = getConfigCenterAddress(null) + ":"
                    + getPropertyByKey("weaver.framework.configcenter.namespace") + ":"
                    + getPropertyByKey("weaver.framework.configcenter.username") + ":"
                    + getPropertyByKey("weaver.framework.configcenter.password");
            if (acsClientMap.containsKey(cacheKey)) {
                return acsClientMap.get(cacheKey);
            }
            acsClient = buildDefaultAcsClient();
            return acsClient;
        } else {
            throw new RuntimeException("the acs client has not been constructed ");
        }
    }

    private static DefaultAcsClient buildDefaultAcsClient() {
        String uk = getPropertyByKey("weaver.framework.configcenter.username");
        String sk = getPropertyByKey("weaver.framework.configcenter.password");

        // The profile gets an empty region id and no endpoint registration, so requests depend on
        // the domain that buildRequest sets explicitly.
        DefaultProfile defaultProfile = DefaultProfile.getProfile("",uk , sk);
        return new DefaultAcsClient(defaultProfile);
    }

    private static String getPropertyByKey(String key){
        String value = System.getProperty(key);
        // A missing or blank property becomes "", so the no-argument cache key has empty segments
        // where per-request keys may hold other values.
        return StringUtils.isBlank(value)?"":value;
    }
    public static synchronized DefaultAcsClient getAcsClient(BaseConfigRequest request) {
        String domain = request.getServerAddress();
        String namespace = request.getNamespace();
        String uk = request.getUsername();
        String sk = request.getPassword();

        // Example: address "host", namespace "ns", username "u" and password "p" give the key
        // "host:ns:u:p". Null fields are concatenated as "null".
        String cacheKey = domain + ":" + namespace + ":" + uk + ":" + sk;
        if (Objects.nonNull(acsClientMap.get(cacheKey))) {
            return acsClientMap.get(cacheKey);
        } else {
            if (StringUtils.isNotBlank(domain)) {
                // 指定了远程服务地址时关闭本地快照
                SnapShotSwitch.setIsSnapShot(false);
            }
            DefaultAcsClient acsClient = buildAcsClient(request);
            acsClientMap.put(cacheKey, acsClient);
            return acsClient;
        }
    }

    private static DefaultAcsClient buildAcsClient(BaseConfigRequest request) {
        String domain = request.getServerAddress();
        String regionId = request.getRegionId();
        // This registers the given domain as the "dncs" endpoint for the region before the profile
        // for that region is built.
        DefaultProfile.addEndpoint(regionId, "dncs", domain);
        DefaultProfile defaultProfile = DefaultProfile.getProfile(regionId, request.getUsername(), request.getPassword());
        return new DefaultAcsClient(defaultProfile);
    }

    public static String getGroup(String group){
        // A blank group falls back to the group from ConfigCenterAdapterConfig.
        if(StringUtils.isBlank(group)){
            return ConfigCenterAdapterConfig.getConfig().getConfigGroup();
        }
        return group;
    }

    /**
     * The address is resolved in this order: the argument, the ConfigCenterAdapterConfig address,
     * then the weaver.framework.configcenter.address system property. If all are blank, a
     * RuntimeException is thrown.
     */
    public static String getConfigCenterAddress(String serverAddress){
        if (StringUtils.isNotBlank(serverAddress)) {
            return serverAddress;
        }
        String address = ConfigCenterAdapterConfig.getConfig().getConfigCenterAddress();
        if(StringUtils.isBlank(address)){
            address = System.getProperty("weaver.framework.configcenter.address");
        }
        if(StringUtils.isNotBlank(address)){
            return address;
        }
        throw new RuntimeException("config center address must be set");
    }

    public static CommonRequest buildRequest(BaseConfigRequest configRequest, String dataId, MethodType type){
        CommonRequest request = new CommonRequest();
        request.setSysMethod(type);
        request.setSysDomain(getConfigCenterAddress(configRequest.getServerAddress()));
        request.setSysUriPattern("/diamond-ops/pop/configuration");
        request.putHeadParameter("Content-Type", "application/json");
        request.putQueryParameter("DataId", dataId);
        request.putQueryParameter("Group", getGroup(configRequest.getGroup()));
        request.putQueryParameter("NamespaceId", configRequest.getNamespace());
        // Only POST or PUT requests built from an UpdateConfigRequest carry Content and
        // Type=properties. GETs send just DataId, Group and NamespaceId.
        if (!Objects.equals(type, MethodType.GET) && configRequest instanceof UpdateConfigRequest) {
            request.putQueryParameter("Content", ((UpdateConfigRequest) configRequest).getConfigInfoStr());
            request.putQueryParameter("Type", "properties");
        }
        // The connect and read timeouts are each 20000 ms, i.e. 20 seconds.
        request.setSysConnectTimeout(20000);
        request.setSysReadTimeout(20000);
        return request;
    }

    /**
     * Unlike the request-based overload, this one always uses the configured namespace and default
     * group, adds Content whenever it is non-blank whatever the method, and sets no timeouts.
     */
    public static CommonRequest buildRequest(String sysDomain, String dataId, MethodType type, String content){
        CommonRequest request = new CommonRequest();
        request.setSysMethod(type);
        request.setSysDomain(StringUtils.isNotBlank(sysDomain) ? sysDomain : getConfigCenterAddress(sysDomain));
        request.setSysUriPattern("/diamond-ops/pop/configuration");
        request.putHeadParameter("Content-Type", "application/json");
        request.putQueryParameter("DataId", dataId);
        request.putQueryParameter("Group", getGroup(null));
        request.putQueryParameter("NamespaceId", ConfigCenterAdapterConfig.getConfig().getConfigNamespace());
        if(StringUtils.isNotBlank(content)) {
            request.putQueryParameter("Content", content);
            request.putQueryParameter("Type", "properties");
        }
        return request;
    }

    public static CommonRequest buildRequest(String dataId, MethodType type){
       // Used for default reads by addOrUpdateConfig and getConfig: the configured address, the
       // default group, the configured namespace and no content.
       return buildRequest(null, dataId, type, null);
    }

}
