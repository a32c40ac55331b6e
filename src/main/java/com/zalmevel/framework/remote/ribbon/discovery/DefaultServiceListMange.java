package com.zalmevel.framework.remote.ribbon.discovery;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.common.entity.RemoteResponse;
import com.zalmevel.framework.remote.common.entity.RestServer;
import com.zalmevel.framework.remote.common.entity.Server;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.enums.ServiceMode;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.rest.DefaultRestHeader;
import com.zalmevel.framework.remote.rest.factory.RestClientFactory;
import com.zalmevel.framework.remote.rest.rpc.protocol.Protocol;
import com.zalmevel.framework.remote.rest.rpc.protocol.RpcElement;
import com.zalmevel.framework.remote.utils.RestUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.CollectionUtils;

/**
 * Pulls path and RPC service names from each configured discovery address over HTTP and turns them
 * into per-name instance lists in the ServiceList registered for each ServiceMode. Each pull walks
 * every address, collects address@name keys, logs and skips addresses that fail, then groups the
 * keys by name into RestServer instances and hands the mode's cache one update. It also holds a
 * shared list of group service names and exposes RPC elements from the injected Protocol.
 */
public class DefaultServiceListMange implements ServiceListManage {

    private static final Logger log = LoggerFactory.getLogger(DefaultServiceListMange.class);

    /**
     * Keyed by ServiceMode; the pull methods read PATH and RPC directly, so a missing entry throws
     * a NullPointerException at update time.
     */
    private Map<ServiceMode, ServiceList> serverListMap;
    /**
     * Live, synchronized list returned by groupServiceName; setGroupServiceName appends, so names
     * repeated across calls appear more than once.
     */
    private final List<String> GROUP_SERVICE_NAME = Collections.synchronizedList(new ArrayList<>());

    /**
     * Field-injected, so getAllRpcElement works only after the container has wired this bean.
     */
    @Autowired
    private Protocol protocol;

    public DefaultServiceListMange(Map<ServiceMode, ServiceList> serverListMap) {
        this.serverListMap = serverListMap;
    }

    @Override
    public ServiceList getServerList(ServiceMode serviceMode) {
        return serverListMap.get(serviceMode);
    }

    @Override
    public List<String> groupServiceName() {
        return GROUP_SERVICE_NAME;
    }

    @Override
    public void setGroupServiceName(Set<String> serviceNameList) {
        GROUP_SERVICE_NAME.addAll(serviceNameList);
    }

    @Override
    public List<RpcElement> getAllRpcElement() {
        return protocol.getRpcElements();
    }

    /**
     * 拉取path 服务列表
     */
    @Override
    public void pullPathServiceList() {
        // A null flag counts as false; with a register center enabled the path pull does nothing.
        boolean isRegister = ObjectUtils.defaultIfNull(RestContextEnv.getRegisterCenterEnabled(), false);
        if (isRegister) {
            return;
        }
        if (!RestContextEnv.isPullServerList()) {
            return;
        }
        // server list
        Map<String, String> pathServiceList = Maps.newHashMap();
        List<String> errorList = Lists.newArrayList();
        // Each address is handled on its own: any Throwable, including a null response code, is
        // caught, the address is logged and recorded, and the loop moves on.
        for (String ip : RestContextEnv.getDiscoveryServerAddr()) {
            try {
                if (StringUtils.isBlank(ip)) {
                    throw new RuntimeException("The IP set by JVM [weaver.remote.discovery.server-addr] cannot be empty");
                }

                String url = buildUrl(ip, "/sapi/framework/service/list/path");
                HttpEntity<String> entity = new HttpEntity(DefaultRestHeader.getDefaultHttpHeaders(RestModel.REST, null, null));
                // 拉取注册列表
                RemoteResponse response = RestClientFactory.getInnerBeatRestContext().getRestTemplate().exchange(url, HttpMethod.GET, entity, RemoteResponse.class).getBody();

                if (null == response) {
                    throw new RuntimeException("Failed to pull server with exposed path, Response is null");
                }
                if (!response.getCode().equals(SystemStatus.SUCCESS.code())) {
                    throw new RuntimeException("Failed to pull server with exposed path, Response code->[" + response.getCode() + "]");
                }

                // An empty result adds nothing for this address but is not counted as an error.
                if (ObjectUtils.isEmpty(response.getResult())) {
                    continue;
                } else {
                    List<String> result = (List<String>) response.getResult();
                    result.forEach(item -> pathServiceList.put(buildUniqueUrlKey(ip, item), item));
                }
            } catch (Throwable ex) {
                errorList.add(ip);
                log.error("Pull service error for exposing path, ip->[{}]", ip, ex);
            }
        }

        // Failed addresses are only logged; the update below still runs with whatever the other
        // addresses returned, even if that is nothing.
        if (!CollectionUtils.isEmpty(errorList)) {
            log.error("Pull service error for exposing path, Error list ->[{}]", errorList);
        }

        // 聚合处理
        Map<String, List<ServiceInstance>> resultMap = aggregationDuplicateData(pathServiceList);

        // 更新本地缓存
        serverListMap.get(ServiceMode.PATH).updateServiceInstanceList(resultMap);

        // Clears only this temporary map; PathServiceList and RpcServiceList copy entries with
        // putAll, so their caches keep the names and lists.
        resultMap.clear();
    }

    /**
     * 拉取rpc 服务列表
     */
    @Override
    public void pullRpcServiceList() {

        // Unlike the path pull, this does not check the register-center flag; only the pull switch
        // gates it.
        if (!RestContextEnv.isPullServerList()) {
            return;
        }

        // 接口名-ip 对应关系
        Map<String, String> interfaceServiceList = Maps.newHashMap();
        List<String> errorList = Lists.newArrayList();
        // Same per-address flow as the path pull, against the interface list endpoint.
        for (String ip : RestContextEnv.getDiscoveryServerAddr()) {
            try {
                if (StringUtils.isBlank(ip)) {
                    throw new RuntimeException("The IP set by JVM [weaver.remote.discovery.server-addr] cannot be empty");
                }

                String url = buildUrl(ip, "/sapi/framework/service/list/interface");
                HttpEntity<String> entity = new HttpEntity(DefaultRestHeader.getDefaultHttpHeaders(RestModel.REST, null, null));
                // 拉取注册列表
                RemoteResponse response = RestClientFactory.getInnerBeatRestContext().getRestTemplate().exchange(url, HttpMethod.GET, entity, RemoteResponse.class).getBody();

                if (null == response) {
                    throw new RuntimeException("Failed to pull server with exposed rpc, Response is null");
                }
                if (!response.getCode().equals(SystemStatus.SUCCESS.code())) {
                    throw new RuntimeException("Failed to pull server with exposed rpc, Response code->[" + response.getCode() + "]");
                }
                if (ObjectUtils.isEmpty(response.getResult())) {
                    continue;
                } else {
                    List<String> result = (List<String>) response.getResult();
                    result.forEach(item -> interfaceServiceList.put(buildUniqueUrlKey(ip, item), item));
                }
            } catch (Throwable ex) {
                errorList.add(ip);
                log.error("Pull service error for exposing rpc, ip->[{}]", ip, ex);
            }
        }

        if (!CollectionUtils.isEmpty(errorList)) {
            log.error("Pull service error for exposing rpc, Error list ->[{}]", errorList);
        }

        // 聚合处理
        Map<String, List<ServiceInstance>> resultMap = aggregationDuplicateData(interfaceServiceList);

        // 更新本地缓存
        serverListMap.get(ServiceMode.RPC).updateServiceInstanceList(resultMap);
        resultMap.clear();
    }

    /**
     * 聚合处理
     *
     * @param data key-url value- interfaceName
     * @return map
     */
    private Map<String, List<ServiceInstance>> aggregationDuplicateData(Map<String, String> data) {
        // Tracks names already given a list, so later keys with the same name append to it instead
        // of replacing it.
        List<String> duplicate = Lists.newArrayList();
        Map<String, List<ServiceInstance>> resultMap = Maps.newHashMap();
        data.forEach((k, v) -> {

            // The Server is built from the full address part of the key, brackets included, while
            // the request URL used the stripped form.
            Server server = new Server(resolveUniqueUrlKeyToIp(k));
            Map<String, String> metadata;
            // A non-empty getfixed value becomes the "fixed" metadata that
            // AbstractBalancerRule.fixedInstance looks for; otherwise the metadata is an immutable
            // empty map.
            if (StringUtils.isNotEmpty(server.getfixed())) {
                metadata = new HashMap<>(1);
                metadata.put("fixed", server.getfixed());
            } else {
                metadata = Collections.emptyMap();
            }

            if (duplicate.contains(v)) {
                resultMap.get(v).add(new RestServer(v, server, metadata));
            } else {
                duplicate.add(v);
                resultMap.put(v, Lists.newArrayList(new RestServer(v, server, metadata)));
            }
        });

        return resultMap;
    }

    /**
     * ip + interface
     *
     * @param ip
     * @param key
     * @return
     */
    private static String buildUniqueUrlKey(String ip, String key) {
        // Address and name are joined with "@"; the key keeps the same address and name pair from
        // repeating within one pull.
        return ip + "@" + key;
    }

    /**
     * ip + interface
     *
     * @param key
     * @return ip
     */
    private static String resolveUniqueUrlKeyToIp(String key) {
        // Takes the text before the first "@", so this round trip holds only for addresses without
        // "@".
        return key.split("@")[0];
    }

    private static String resolveToRealIp(String key) {
        String ip = "";
        int leftBracketsIdx = key.indexOf('[');
        // 没有 '[' 时整个值即为 ip
        if (leftBracketsIdx == -1) {
            ip = key;
        } else {
            ip = key.substring(0, leftBracketsIdx);
        }
        return ip;
    }


    private String buildUrl(String ip, String path) {
        String realIp = resolveToRealIp(ip);
        // The stripped address passes through RestUtils.additionalScheme before the endpoint path
        // is appended.
        return RestUtils.additionalScheme(realIp) + path;
    }
}
