/*
 * Wires client-side load balancing as Spring beans. Two service lists, path and rpc, are keyed by
 * ServiceMode in one list manager. A discovery wrapper built from ServiceDiscoveryProperties and
 * Spring's DiscoveryClient feeds a custom discovery client, and that client and the list manager
 * go into a load-balancer provider. The provider and a QueryServiceClient back a single request
 * client that the rest, rpc and path interceptors share. Because the class is a full
 * @Configuration, calls between its bean methods return the container's singletons rather than new
 * objects.
 */
package com.zalmevel.framework.remote;

import com.zalmevel.framework.remote.enums.ServiceMode;
import com.zalmevel.framework.remote.properties.ServiceDiscoveryProperties;
import com.zalmevel.framework.remote.ribbon.balancer.BaseLoadBalancerProvide;
import com.zalmevel.framework.remote.ribbon.balancer.DefaultLoadBalancerReqClient;
import com.zalmevel.framework.remote.ribbon.balancer.ILoadBalancerProvide;
import com.zalmevel.framework.remote.ribbon.balancer.LoadBalancerReqClient;
import com.zalmevel.framework.remote.ribbon.balancer.QueryServiceClient;
import com.zalmevel.framework.remote.ribbon.balancer.QueryServiceClientImpl;
import com.zalmevel.framework.remote.ribbon.discovery.CustomDiscoveryClient;
import com.zalmevel.framework.remote.ribbon.discovery.DefaultCustomDiscoveryClient;
import com.zalmevel.framework.remote.ribbon.discovery.DefaultServiceDiscovery;
import com.zalmevel.framework.remote.ribbon.discovery.DefaultServiceListMange;
import com.zalmevel.framework.remote.ribbon.discovery.PathServiceList;
import com.zalmevel.framework.remote.ribbon.discovery.RpcServiceList;
import com.zalmevel.framework.remote.ribbon.discovery.ServiceList;
import com.zalmevel.framework.remote.ribbon.discovery.ServiceListManage;
import com.zalmevel.framework.remote.ribbon.interceptor.PathClientInterceptor;
import com.zalmevel.framework.remote.ribbon.interceptor.RestClientInterceptor;
import com.zalmevel.framework.remote.ribbon.interceptor.RpcClientInterceptor;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * LoadBalancerAutoConfiguration
 * 负载均衡配置类
 *
 */
@Configuration
@EnableConfigurationProperties(ServiceDiscoveryProperties.class)
public class LoadBalancerAutoConfiguration {

    /**
     * rpc 服务客户端
     */
    @Bean
    public QueryServiceClient queryServiceClient() {
        return new QueryServiceClientImpl();
    }

    /**
     * Field injection completes before any bean method of this instance runs, so
     * defaultServiceDiscovery and loadBalancerProvide can read these fields.
     */
    @Autowired
    private DiscoveryClient discoveryClient;

    @Autowired
    private ServiceDiscoveryProperties serviceDiscoveryProperties;

    /**
     * Resolved lazily, so creating this configuration needs no CustomDiscoveryClient yet;
     * getObject fails if there is none or more than one candidate.
     */
    @Autowired
    private ObjectProvider<CustomDiscoveryClient> customDiscoveryClientProvider;

    /**
     * rpc 服务列表
     */
    @Bean
    public ServiceList rpcServerList() {
        return new RpcServiceList();
    }

    /**
     * path 服务列表
     */
    @Bean
    public ServiceList pathServerList() {
        return new PathServiceList();
    }

    /**
     * 服务列表管理类
     */
    @Bean
    public ServiceListManage restServerListManage() {
        // PATH and RPC map to the two list beans; through the configuration proxy these calls
        // return the registered singletons, so the manager holds the same instances other beans
        // get.
        Map<ServiceMode, ServiceList> map = new HashMap<>(2);
        map.put(ServiceMode.PATH, pathServerList());
        map.put(ServiceMode.RPC, rpcServerList());
        return new DefaultServiceListMange(map);
    }

    /**
     * 服务发现
     */
    @Bean
    public DefaultServiceDiscovery defaultServiceDiscovery() {
        return new DefaultServiceDiscovery(serviceDiscoveryProperties.getInstance(), discoveryClient);
    }

    /**
     * 自定义服务发现客户端
     */
    @Bean
    @ConditionalOnMissingBean
    public CustomDiscoveryClient defaultCustomDiscoveryClient() {
        // Skipped when another CustomDiscoveryClient bean exists. loadBalancerProvide resolves
        // whichever CustomDiscoveryClient bean is registered.
        return new DefaultCustomDiscoveryClient(defaultServiceDiscovery());
    }

    /**
     * 负载均衡提供者
     */
    @Bean
    @ConditionalOnMissingBean
    public ILoadBalancerProvide loadBalancerProvide() {
        // Both arguments are container beans, so the provider and any other consumer of
        // restServerListManage share one list manager.
        return new BaseLoadBalancerProvide(customDiscoveryClientProvider.getObject(), restServerListManage());
    }

    /**
     * ribbon 获取负载均衡
     */
    @Bean
    @ConditionalOnMissingBean
    public LoadBalancerReqClient loadBalancerReqClient() {
        // The request client combines the provider with the same QueryServiceClient singleton that
        // queryServiceClient registers.
        return new DefaultLoadBalancerReqClient(loadBalancerProvide(), queryServiceClient());
    }

    /**
     * rest 负载均衡拦截器
     */
    @Bean
    public RestClientInterceptor restClientInterceptor() {
        // Each of the three interceptors receives the same LoadBalancerReqClient singleton;
        // RestAutoConfiguration injects them and lists them in rest, rpc, path order.
        return new RestClientInterceptor(loadBalancerReqClient());
    }

    /**
     * rpc 负载均衡拦截器
     */
    @Bean
    public RpcClientInterceptor rpcClientInterceptor() {
        return new RpcClientInterceptor(loadBalancerReqClient());
    }

    /**
     * 全路径 负载均衡拦截器
     */
    @Bean
    public PathClientInterceptor pathClientInterceptor() {
        return new PathClientInterceptor(loadBalancerReqClient());
    }

}
