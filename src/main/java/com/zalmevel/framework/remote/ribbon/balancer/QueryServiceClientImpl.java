/*
 * Resolves the name of the service that should handle a request, from either a URL path or an RPC
 * interface. Path lookup first checks a static cache keyed by path and optional route version,
 * then searches up to three path-to-service mappings and requires exactly one candidate. REST
 * route rules may override that candidate; otherwise it is mapped through the group configuration,
 * and the answer is cached. Interface lookup asks Dubbo metadata for provider names, lets REST_RPC
 * route rules pick one, and otherwise takes the first provider.
 */
package com.zalmevel.framework.remote.ribbon.balancer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient;
import com.zalmevel.framework.remote.client.entity.RouteInstance;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.client.ribbon.balancer.rule.IRouteRule;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.entity.ServicePathDto;
import com.zalmevel.framework.remote.enums.PathServiceConfigType;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.parser.PathServiceRelation;
import com.zalmevel.framework.remote.rest.factory.RouteFactory;
import com.zalmevel.framework.remote.utils.RestUtils;
import com.zalmevel.framework.utils.WeaverConfigUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.util.CollectionUtils;

/**
 * <p>Description: 查询能够处理此请求的服务名称</p>
 */
public class QueryServiceClientImpl implements QueryServiceClient {

    private static final Logger log = LoggerFactory.getLogger(QueryServiceClientImpl.class);

    /**
     * Static and shared by all instances; entries persist until cleanPathCache is called, and
     * failed lookups are never stored.
     */
    private static final Map<String, String> PATH_CACHE = Maps.newConcurrentMap();

    private static final Map<String, String> RPC_CACHE = Maps.newConcurrentMap();


    private static final String VERSION_LABEL = "-version-";

    private final static String ROUTE_KEY = "routeKey";


    @Autowired
    private WeaverConfigUtils weaverConfigUtils;

    @Autowired
    private RouteFactory routeFactory;

    @Autowired
    private PathServiceRelation pathServiceRelation;

    @Override
    public String queryServiceNameByPath(String path, HttpHeaders httpHeaders, Object request) {
        String version;
        if (null == httpHeaders) {
            version = "";
        } else {
            version = httpHeaders.getFirst(ROUTE_KEY);
        }
        // A null or empty routeKey header leaves the key as the bare path. With path "/api/x" and
        // routeKey "v2" the key is "/api/x-version-v2", so each version resolves and caches
        // separately.
        String cacheKey = StringUtils.isEmpty(version) ? path : path + VERSION_LABEL + version;
        if (PATH_CACHE.containsKey(cacheKey)) {
            return PATH_CACHE.get(cacheKey);
        }
        Set<String> serviceNames = queryServiceNameWithPath(path);

        if (CollectionUtils.isEmpty(serviceNames)) {
            throw new RemoteException("Unable to match service name based on path[" + path + "].");
        }
        // Ambiguity is an error rather than a choice; queryServiceNameWithPath shows how two names
        // can arise.
        if (serviceNames.size() > 1) {
            throw new RemoteException("Find multiple service[" + serviceNames + "] based on path[" + path + "].");
        }

        RouteInstance routeInstance = routeServiceName(serviceNames, path, httpHeaders, request, RestModel.REST);
        if (null != routeInstance && StringUtils.isNotEmpty(routeInstance.getServiceName())) {
            PATH_CACHE.put(cacheKey, routeInstance.getServiceName());
            return routeInstance.getServiceName();
        }
        // With no route result, the single candidate is passed through the group service-name
        // configuration before being cached.
        String serviceName = weaverConfigUtils.getGroupServiceName(serviceNames.iterator().next());
        PATH_CACHE.put(cacheKey, serviceName);
        return serviceName;
    }

    public Set<String> queryServiceNameWithPath(String path) {
        Set<String> serverNameList = Sets.newHashSet();
        //1.优先获取配置文件里配置的服务的映射关系
        ServicePathDto servicePathDto = filterPathService(pathServiceRelation.getPathServiceData(PathServiceConfigType.EXT), path);
        if (null != servicePathDto) {
            serverNameList.add(servicePathDto.getServerName());
        }
        // GATE_WAY is also consulted when the check-path flag is set. If it then names a different
        // service than EXT, the set holds two names and queryServiceNameByPath throws; if it names
        // the same service, the set keeps one entry.
        if (CollectionUtils.isEmpty(serverNameList) || RestContextEnv.isCheckPathEnabled()) {
            servicePathDto = filterPathService(pathServiceRelation.getPathServiceData(PathServiceConfigType.GATE_WAY), path);
            if (null != servicePathDto) {
                serverNameList.add(servicePathDto.getServerName());
            }
        }
        // GATE_WAY_ROUTE is a fallback, used only when neither earlier source matched.
        if (CollectionUtils.isEmpty(serverNameList)) {
            servicePathDto = filterPathService(pathServiceRelation.getPathServiceData(PathServiceConfigType.GATE_WAY_ROUTE), path);
            if (null != servicePathDto) {
                serverNameList.add(servicePathDto.getServerName());
            }
        }

        return serverNameList;
    }

    private ServicePathDto filterPathService(Map<String, ServicePathDto> servicePathMap, String path) {
        if (CollectionUtils.isEmpty(servicePathMap)) {
            return null;
        }

        List<ServicePathDto> servicePathList = Lists.newArrayList();
        servicePathMap.forEach((k, v) -> {
            // Each mapping value lists comma-separated path patterns; the entry qualifies if any
            // pattern matches, and the map key becomes the service name.
            String result = Arrays.stream(v.getPaths().split(","))
                    .filter(item -> RestUtils.matchPath(path, item))
                    .findFirst()
                    .orElse(null);
            if (StringUtils.isNotEmpty(result)) {
                servicePathList.add(new ServicePathDto(k, null, v.getOrder()));
            }
        });

        // Among qualifying entries the lowest order wins, with ties going to the first in the
        // map's iteration order. With svcA at order 2 and svcB at order 1 both matching, svcB is
        // returned.
        return servicePathList.stream()
                .filter(Objects::nonNull)
                .min(Comparator.comparingInt(ServicePathDto::getOrder))
                .orElse(null);


    }

    @Override
    public String queryServiceNameByInterface(String service, String group, String version, String uniqueServiceName, HttpHeaders httpHeaders, Object request) {
        //RPC通过接口名获取服务名称
        //1.当前系统是否存在此接口方法
        List<String> serviceNames = MetadataDubboClient.listServiceNameOfProvider(service, group, version);
        if (CollectionUtils.isEmpty(serviceNames)) {
            throw new RemoteException("Unable to find service name based on interface." +
                    "uniqueServiceName[" + uniqueServiceName + "],current service[" + RestContextEnv.getApplicationName() + "]");
        }
        // The set form only feeds the route rules; the fallback below still uses the list, so its
        // order is kept.
        Set<String> convertServiceName = new HashSet<>(serviceNames);
        //2.如路由中 有处理的则返回 路由中选中的服务名称
        RouteInstance routeInstance = routeServiceName(convertServiceName, uniqueServiceName, httpHeaders, request, RestModel.REST_RPC);
        if (null != routeInstance && StringUtils.isNotEmpty(routeInstance.getServiceName())) {
            // A routed name is recorded in RPC_CACHE under uniqueServiceName; unrouted results are
            // not.
            RPC_CACHE.put(uniqueServiceName, routeInstance.getServiceName());
            return routeInstance.getServiceName();
        }

        //3.返回此系统寻找到的服务名称 如服务名称存在多个 取第一个
        return serviceNames.get(0);

    }

    private RouteInstance routeServiceName(Set<String> serviceNames, String path, HttpHeaders httpHeaders, Object request, RestModel restModel) {
        Map<String, IRouteRule> routeRules = routeFactory.getRouteRules();
        RouteInstance routeInstance = null;
        // Only rules whose model equals restModel exactly are tried, unlike instance routing in
        // BaseLoadBalancerProvide, which also accepts ALL; the first rule yielding a non-empty
        // name wins.
        if (!CollectionUtils.isEmpty(routeRules)) {
            List<String> convertServiceNames = new ArrayList<>(serviceNames);
            Iterator<Map.Entry<String, IRouteRule>> it = routeRules.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, IRouteRule> entry = it.next();
                if (entry.getValue().getModel().equals(restModel)) {
                    routeInstance = entry.getValue().routeServiceName(convertServiceNames, path, httpHeaders, request);
                    if (null != routeInstance && StringUtils.isNotEmpty(routeInstance.getServiceName())) {
                        return routeInstance;
                    }
                }
            }
            // When no rule yields a name, the last rule's result is returned, possibly null or
            // without a name; callers check the name themselves.
            return routeInstance;
        }
        return routeInstance;
    }

    /**
     * Clears only path lookups; RPC_CACHE is left as is.
     */
    public static void cleanPathCache(){
        PATH_CACHE.clear();
    }
}
