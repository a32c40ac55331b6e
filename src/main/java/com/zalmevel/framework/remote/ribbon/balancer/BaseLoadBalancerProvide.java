/*
 * Selects a service instance for an outgoing call and describes the local host. chooseServer
 * fetches candidates by balancer strategy and narrows them through the RouteFactory rules that
 * match the REST model. It then narrows them again through ServiceRouteAPI, using a dimension map
 * built from the caller's context, and lets the default rule pick one. A RemoteException is thrown
 * whenever a stage leaves no candidates. The local host address is computed once and kept in a
 * one-entry cache.
 */
package com.zalmevel.framework.remote.ribbon.balancer;

import com.zalmevel.framework.context.WeaverCommonContext;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.client.ribbon.balancer.rule.IRouteRule;
import com.zalmevel.framework.remote.common.entity.RestServer;
import com.zalmevel.framework.remote.common.entity.Server;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.common.utils.NetworkUtils;
import com.zalmevel.framework.remote.enums.ServiceMode;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.rest.factory.RouteFactory;
import com.zalmevel.framework.remote.ribbon.balancer.rule.RoundRobinRule;
import com.zalmevel.framework.remote.ribbon.discovery.CustomDiscoveryClient;
import com.zalmevel.framework.remote.ribbon.discovery.ServiceListManage;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;
import com.zalmevel.framework.servicegovernance.filter.ServiceRouteThreadLocal;
import com.zalmevel.framework.servicegovernance.route.ServiceRouteAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpRequest;
import org.springframework.util.CollectionUtils;

public class BaseLoadBalancerProvide implements ILoadBalancerProvide {

    private static final Logger log = LoggerFactory.getLogger(BaseLoadBalancerProvide.class);

    @Autowired
    private RouteFactory routeFactory;

    /**
     * One RoundRobinRule instance is shared by every provider that keeps the default rule;
     * subclasses can replace defaultRule.
     */
    private static final IRule DEFAULT_RULE = new RoundRobinRule();
    protected IRule defaultRule = DEFAULT_RULE;

    private CustomDiscoveryClient discoveryClient;

    private ServiceListManage serviceListManage;

    /**
     * Holds at most one entry, under the localHost key, so the address and port are resolved only
     * on the first getLocalHost call.
     */
    private final Map<String, Server> localHostCache = new ConcurrentHashMap<>(1);

    private static final String localHost = "localHost";

    public BaseLoadBalancerProvide(CustomDiscoveryClient discoveryClient, ServiceListManage serviceListManage) {
        this.discoveryClient = discoveryClient;
        this.serviceListManage = serviceListManage;
    }

    @Override
    public ServiceInstance chooseServer(String serviceId, RestModel restModel, BalancerStrategy balancerStrategy, final HttpRequest httpRequest, final byte[] body) {
        List<ServiceInstance> serverList = getServiceInstances(serviceId, balancerStrategy);
        if (CollectionUtils.isEmpty(serverList)) {
            // Only this first failure carries the REST_NO_PROVIDER status code; the two later
            // exceptions carry a message alone.
            throw new RemoteException(SystemStatus.REST_NO_PROVIDER.code(), "[" + serviceId + "] instance does not exist.");
        }

        serverList = routeServiceInstance(serverList, restModel, httpRequest, body);
        if (CollectionUtils.isEmpty(serverList)) {
            throw new RemoteException("After route[" + serviceId + "] instance does not exist.");
        }

        serverList = ServiceRouteAPI.routeInstance(buildDimMap(serviceId), serverList);
        if (CollectionUtils.isEmpty(serverList)) {
            throw new RemoteException("Framework route[" + serviceId + "] instance does not exist.");
        }

        // An exception from the rule is logged and turned into a null return, so callers must
        // handle null as well as the RemoteException cases above.
        try {
            return defaultRule.choose(serverList);
        } catch (Exception e) {
            log.error("LoadBalancer [{}]:  Error choosing server for key {}", "BaseLoadBalancerProvide", serviceId, e);
            return null;
        }
    }

    @Override
    public List<ServiceInstance> getServiceInstances(String key, BalancerStrategy balancerStrategy) {
        List<ServiceInstance> serviceInstanceList = null;

        // balancerStrategy must not be null, since equals is called on it; an empty discovery
        // result, or any strategy other than these three, yields null rather than an empty list.
        if (balancerStrategy.equals(BalancerStrategy.SERVICE_NAME)) {
            List<ServiceInstance> list = discoveryClient.getInstances(key);
            serviceInstanceList = CollectionUtils.isEmpty(list) ? null : list;
        } else if (balancerStrategy.equals(BalancerStrategy.INTERFACE)) {
            // INTERFACE and PATH look the key up in the RPC and PATH server maps respectively; a
            // key absent from the map also gives null.
            Map<String, List<ServiceInstance>> list = serviceListManage.getServerList(ServiceMode.RPC).getServiceInstanceList();
            serviceInstanceList = CollectionUtils.isEmpty(list) ? null : list.get(key);
        } else if (balancerStrategy.equals(BalancerStrategy.PATH)) {
            Map<String, List<ServiceInstance>> list = serviceListManage.getServerList(ServiceMode.PATH).getServiceInstanceList();
            serviceInstanceList = CollectionUtils.isEmpty(list) ? null : list.get(key);
        }
        return serviceInstanceList;
    }

    private List<ServiceInstance> routeServiceInstance(List<ServiceInstance> serverList, RestModel restModel, final HttpRequest httpRequest, final byte[] body) {
        Map<String, IRouteRule> routeRules = routeFactory.getRouteRules();
        if (!CollectionUtils.isEmpty(routeRules)) {
            Iterator<Map.Entry<String, IRouteRule>> it = routeRules.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, IRouteRule> entry = it.next();
                // Rules apply in the map's iteration order, each receiving the list returned by
                // the previous matching rule; a rule applies when its model equals restModel or is
                // ALL.
                if (entry.getValue().getModel().equals(restModel) ||
                        RestModel.ALL.equals(entry.getValue().getModel())) {
                    serverList = entry.getValue().routeInstance(serverList, httpRequest, body);
                }
            }
        }
        return serverList;
    }

    @Override
    public ServiceInstance getLocalHost() {
        Server server = null;
        if (localHostCache.containsKey(localHost)) {
            server = localHostCache.get(localHost);
        } else {
            // Uses the host's network address when the net-local-host flag is set, otherwise
            // loopback; the port comes from NetworkUtils.getHttpPort.
            String ip = RestContextEnv.isNetLocalHost() ? NetworkUtils.getLocalIp() : "127.0.0.1";
            server = new Server("http", ip, NetworkUtils.getHttpPort());
            localHostCache.put(localHost, server);
        }

        // Each call returns a new RestServer wrapping the cached Server.
        return new RestServer(localHost, server);
    }

    public Map<String, String> buildDimMap(String serviceId) {
        Map<String, String> dimMap = new HashMap<>(5);
        dimMap.put("consumerIp", this.getLocalHost().getHost() + ":" + this.getLocalHost().getPort());
        dimMap.put("userId", String.valueOf(WeaverCommonContext.getCommonContext().getEmployeeId()));
        dimMap.put("tenantId", String.valueOf(WeaverCommonContext.getCommonContext().getTenantKey()));
        dimMap.put("consumer", RestContextEnv.getApplicationName());
        dimMap.put("provider", serviceId);
        dimMap.put("clientIp", ServiceRouteThreadLocal.getClientIp());
        dimMap.put("path", ServiceRouteThreadLocal.getPath());
        if (!CollectionUtils.isEmpty(ServiceRouteThreadLocal.getRouteHeaders())) {
            // Route headers are added last, so a header with the same name as a built-in key, for
            // example path, overrides it.
            dimMap.putAll(ServiceRouteThreadLocal.getRouteHeaders());
        }
        return dimMap;
    }


}
