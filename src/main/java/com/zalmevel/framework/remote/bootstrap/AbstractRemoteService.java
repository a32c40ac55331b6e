/*
 * Adds the discovery side to AbstractExportService. exportInterfaceService scans JVM system
 * properties for rpcservice.*.ref entries and records each key and bean name in
 * RemoteRpcServiceManage; unless lazy export is configured, it also builds the JSON-RPC endpoint
 * at once through addJsonRpc. The two pull methods ask each configured discovery server over REST
 * for its list of service ids and build keys of the form address@id. They group those keys by id
 * into ServiceInstance lists and hand the result to the ServiceInstanceClient, which
 * setServiceInstanceClient must have set before either pull runs.
 */
package com.zalmevel.framework.remote.bootstrap;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.framework.remote.common.entity.RemoteResponse;
import com.zalmevel.framework.remote.common.entity.RestServer;
import com.zalmevel.framework.remote.common.entity.Server;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.config.RemoteRpcServiceManage;
import com.zalmevel.framework.remote.config.RemoteServiceConfig;
import com.zalmevel.framework.remote.config.RestConfig;
import com.zalmevel.framework.remote.rest.RestClientFactory;
import com.zalmevel.framework.remote.ribbon.balancer.ServiceInstanceClient;
import com.zalmevel.framework.remote.utils.RestUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.CollectionUtils;

public abstract class AbstractRemoteService extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(AbstractRemoteService.class);

    /**
     * Set by setServiceInstanceClient; both pull methods write their grouped results into it.
     */
    private ServiceInstanceClient serviceInstanceClient;

    protected void setServiceInstanceClient(ServiceInstanceClient serviceInstanceClient){
        this.serviceInstanceClient = serviceInstanceClient;
    }




    /**
     * 注册 RPC服务
     * <p>
     * rpcservice.UserService.ref=UserService
     * <p>
     * rpcservice.[key].ref=[value]
     */
    protected void exportInterfaceService() {

        // Reads JVM system properties, so entries have to arrive as -D options or through
        // System.setProperty; Spring property files are not consulted here.
        Properties properties = System.getProperties();

        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            // 开头为 rpcservice. 结尾为 .ref
            String key = entry.getKey().toString();

            // For rpcservice.UserService.ref=UserService, the key becomes UserService and the bean
            // name is UserService. The key may also carry slashes, which addJsonRpc uses to find
            // the interface class.
            if (key.startsWith("rpcservice.") && key.endsWith(".ref")) {

                // value UserService
                String value = entry.getValue().toString();

                // uniqueServiceKey 即 [key]
                String uniqueServiceKey = key.replace("rpcservice.", "").replace(".ref", "");

                // 缓存RPCServiceInfo
                RemoteRpcServiceManage.setRpcInfoServerList(uniqueServiceKey, value);

                // With lazy export on, only the key and bean pair is cached here, and this method
                // creates no JsonRpcServer.
                if (!RemoteServiceConfig.isLazyDubboBean()) {

                    // 注册RPC服务 ServiceType
                    super.addJsonRpc(uniqueServiceKey, value);


                }

            }
        }
    }

    /**
     * ip:port @ key
     * 构造唯一的key
     *
     * @param ip
     * @param key
     * @return
     */
    private static String buildUniqueUrlKey(String ip, String key) {
        return ip + "@" + key;
    }


    /**
     * 解析服务地址
     *
     * @param key
     * @return
     */
    private static String resolveUniqueUrlKeyToIp(String key) {
        // Returns the text before the first @, which recovers the discovery address from a key
        // built by buildUniqueUrlKey.
        return key.split("@")[0];
    }


    /**
     * 限定IP 如   192.168.200.10[2]
     * 虚拟IP 如   192.168.200.10
     * 域名地址  如   www.baidu.com
     *
     * @param key
     * @return
     */
    private static String resolveToRealIp(String key) {
        String ip = "";
        int leftBracketsIdx = key.indexOf('[');
        if (leftBracketsIdx == -1) {
            ip = key;
        } else {
            ip = key.substring(0, leftBracketsIdx);
        }
        return ip;
    }

    /**
     * 构建请求URL
     *
     * @param ip
     * @param path
     * @return
     */
    private String buildUrl(String ip, String path) {
        String realIp = resolveToRealIp(ip);
        // The bracket-free address goes through RestUtils.additionalScheme, and the path is
        // appended directly, so callers pass it with its leading slash.
        return RestUtils.additionalScheme(realIp) + path;
    }

    /**
     * 聚合数据
     *
     * @param data
     */
    private Map<String, List<ServiceInstance>> aggregationDuplicateData(Map<String, String> data) {
        List<String> duplicate = Lists.newArrayList();
        Map<String, List<ServiceInstance>> resultMap = Maps.newHashMap();

        data.forEach((k, v) -> {
            Server server = new Server(resolveUniqueUrlKeyToIp(k));
            // A non-empty fixed value from the Server goes into a one-entry map. Otherwise the
            // immutable Collections.emptyMap is used, so this metadata cannot be added to later.
            Map<String, String> metadata;
            // 存在fixed标识，封装到Metadata
            if (StringUtils.isNotEmpty(server.getfixed())) {
                metadata = new HashMap<>(1);
                metadata.put("fixed", server.getfixed());
            } else {
                // 空Map
                metadata = Collections.emptyMap();
            }

            // The duplicate list records ids already seen: the first address for an id creates its
            // list, and later ones are appended to it.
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
     * 拉取注册服务列表
     */
    @SuppressWarnings("unchecked")
    protected void pullPathServiceList() {

        // A null register flag counts as false.
        boolean isRegister = ObjectUtils.defaultIfNull(RemoteServiceConfig.getRegisterCenterEnabled(), Boolean.FALSE);

        // 如果本地开启注册否则不加载远程服务信息
        if (isRegister || !RemoteServiceConfig.isPullServerList()) {
            return;
        }


        // 参数封装：key 服务端地址, value:服务ID
        // key=127.0.0.1:port @ serviceId ; value=serviceId
        Map<String, String> pathServiceList = Maps.newHashMap();

        // 错误列表
        List<String> errorList = Lists.newArrayList();
        // Each discovery server is asked in turn; a failure lands in the catch, so one bad server
        // doesn't stop the rest.
        for (String ip : RemoteServiceConfig.getDiscoveryServerAddr()) {

            try {

                // A blank address is thrown into the catch so that it is logged and listed with
                // the failed servers.
                if (StringUtils.isBlank(ip)) {
                    throw new RuntimeException("Discovery Server ip is not Empty");
                }
                String url = buildUrl(ip, "/sapi/framework/service/list/path");

                HttpEntity<String> entity = new HttpEntity<>(RestConfig.getDefaultHttpHeaders());
                RemoteResponse response = RestClientFactory.getInnerBeatRestContext().getRestTemplate()
                        .exchange(url, HttpMethod.GET, entity, RemoteResponse.class).getBody();

                // 如果请求没有成功
                if (null == response) {
                    throw new RuntimeException("Pull PathServiceList fail,Response is null");
                }

                // 其次判断问题
                if (!response.getCode().equals(SystemStatus.SUCCESS.code())) {
                    throw new RuntimeException("Pull PathServiceList fail code->[" + response.getCode() + "]");
                }

                // A successful reply with no result is skipped and is not counted as an error.
                if (ObjectUtils.isEmpty(response.getResult())) {
                    continue;
                }
                // A result that is not a list of strings throws ClassCastException here or inside
                // the forEach, and the catch records that server.
                List<String> result = (List<String>) response.getResult();
                // ip:port @ serviceId
                result.forEach(item -> pathServiceList.put(buildUniqueUrlKey(ip, item), item));

            } catch (Throwable ex) {
                // Catching Throwable also collects Errors, so one server never aborts the whole
                // pull; even if all fail, an empty map is still passed on.
                errorList.add(ip);
                log.error("Pull PathServiceList fail,ip->[{}]", ip, ex);
            }

        }

        if (!CollectionUtils.isEmpty(errorList)) {
            log.error("Pull PathServiceList fail,Error List ->[{}]", errorList);
        }

        // 聚合查询最新的数据
        Map<String, List<ServiceInstance>> resultMap = this.aggregationDuplicateData(pathServiceList);

        // 最新数据入缓存
        this.serviceInstanceClient.setServerListOfPath(resultMap);

        resultMap.clear();


    }


    /**
     * server调用拉取接口服务方式地址列表
     */
    @SuppressWarnings("unchecked")
    protected void pullInterfaceServiceList() {

        // Unlike the path pull, this one checks only the pull switch and runs even when local
        // registration is enabled.
        if (!RemoteServiceConfig.isPullServerList()) {
            return;
        }

        // key=127.0.0.1:port @ Protocol^interfaceName ; value=Protocol^interfaceName
        Map<String, String> interfaceServiceList = Maps.newHashMap();
        // 错误列表
        List<String> errorList = Lists.newArrayList();

        // Same per-server loop, failure handling and grouping as pullPathServiceList, only against
        // the interface list and into setServerListOfInterface.
        for (String ip : RemoteServiceConfig.getDiscoveryServerAddr()) {
            try {
                if (StringUtils.isBlank(ip)) {
                    throw new RuntimeException("Discovery Server ip is not Empty");
                }

                String url = buildUrl(ip, "/sapi/framework/service/list/interface");
                HttpEntity<String> entity = new HttpEntity<>(RestConfig.getDefaultHttpHeaders());
                RemoteResponse response = RestClientFactory.getInnerBeatRestContext().getRestTemplate()
                        .exchange(url, HttpMethod.GET, entity, RemoteResponse.class).getBody();

                // 如果请求没有成功
                if (null == response) {
                    throw new RuntimeException("Pull InterfaceServiceList fail,Response is null");
                }

                // 其次判断问题
                if (!response.getCode().equals(SystemStatus.SUCCESS.code())) {
                    throw new RuntimeException("Pull InterfaceServiceList fail code->[" + response.getCode() + "]");
                }


                if (ObjectUtils.isEmpty(response.getResult())) {
                    continue;
                }

                List<String> result = (List<String>) response.getResult();
                // ip:port @ serviceId
                result.forEach(item -> interfaceServiceList.put(buildUniqueUrlKey(ip, item), item));


            } catch (Throwable ex) {
                errorList.add(ip);
                log.error("Pull InterfaceServiceList fail,ip->[{}]", ip, ex);
            }
        }


        if (!CollectionUtils.isEmpty(errorList)) {
            log.error("Pull InterfaceServiceList fail,Error List ->[{}]", errorList);
        }

        // 聚合查询最新的数据
        Map<String, List<ServiceInstance>> resultMap = this.aggregationDuplicateData(interfaceServiceList);

        // 最新数据入缓存
        this.serviceInstanceClient.setServerListOfInterface(resultMap);

        resultMap.clear();

    }



}
