/*
 * Picks a service instance for each outgoing REST or REST-RPC call and runs the request against
 * it. An RPC call is keyed by interface, group and version. A path call is keyed by a service
 * name, and the lookup strategy depends on whether a registry center is enabled. The chosen host
 * and port replace a marker section at the front of the original URI.
 */
package com.zalmevel.framework.remote.ribbon.balancer;

import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;
import com.zalmevel.framework.remote.utils.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 默认负载均衡客户端: 通过{@link ILoadBalancerProvide}选择服务实例并执行请求
 * rpc 按接口key(group/interface/version)选择, path 按服务名选择(注册中心模式按服务名发现, 单体模式按拉取的 path 列表)
 */
public class DefaultLoadBalancerReqClient implements LoadBalancerReqClient {

    private final ILoadBalancerProvide loadBalancerProvide;

    private final QueryServiceClient queryServiceClient;

    public DefaultLoadBalancerReqClient(ILoadBalancerProvide loadBalancerProvide, QueryServiceClient queryServiceClient) {
        this.loadBalancerProvide = loadBalancerProvide;
        this.queryServiceClient = queryServiceClient;
    }

    @Override
    public <T> T execute(String serviceId, RestModel restModel, BalancerStrategy balancerStrategy, LoadBalancerRequest<T> request,
                         HttpRequest httpRequest, byte[] body) throws IOException {
        // The provider receives the raw HTTP request and body as well, so it can use them when
        // choosing.
        ServiceInstance instance = loadBalancerProvide.chooseServer(serviceId, restModel, balancerStrategy, httpRequest, body);
        // A null choice means no instance is available. It is reported as a RemoteException rather
        // than passed to the request, where it would cause a NullPointerException.
        if (null == instance) {
            throw new RemoteException("No instances available for [" + serviceId + "]");
        }
        // Both loggers get the same message. REST_RPC calls go to the RPC consumer logger, and any
        // other model, including null, goes to the REST consumer logger.
        if (RestContextEnv.isRestInstanceLogEnabled()) {
            String msg = LogUtils.formatConsumerSuccessInfo(String.valueOf(restModel), RestContextEnv.getRestTraceId(), serviceId,
                    instance.getHost() + ":" + instance.getPort(), httpRequest.getURI().getRawPath());
            if (RestModel.REST_RPC.equals(restModel)) {
                LogUtils.LOGGER_REST_RPC_CONSUMER.info(msg);
            } else {
                LogUtils.LOGGER_REST_CONSUMER.info(msg);
            }
        }
        return execute(serviceId, instance, request);
    }

    @Override
    public <T> T execute(String serviceId, ServiceInstance serviceInstance, LoadBalancerRequest<T> request) throws IOException {
        // IOException is rethrown unchanged. Other runtime exceptions and errors are rethrown as
        // they are. A checked exception is wrapped in an UndeclaredThrowableException, so the
        // final return is never reached.
        try {
            return request.apply(serviceInstance);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            ReflectionUtils.rethrowRuntimeException(ex);
        }
        return null;
    }

    /**
     * 保留原地址的协议、路径与参数, 服务标记(WEAVER-SUB-PREFIX-START-…-WEAVER-SUB-PREFIX-END, rpc 的服务key可含"/")换成选中实例的主机与端口
     */
    @Override
    public URI reconstructURI(ServiceInstance instance, URI original) {
        return UriComponentsBuilder.fromUriString(StringUtils.substringAfter(original.toString(), "-WEAVER-SUB-PREFIX-END"))
                .scheme(original.getScheme()).host(instance.getHost()).port(instance.getPort()).build(true).toUri();
    }

    @Override
    public ServiceInstance chooseByRpc(String interfaceName, String version, String group, HttpRequest request, byte[] body) {
        // buildRpcKey receives group before version, which differs from this method's parameter
        // order.
        return loadBalancerProvide.chooseServer(RemoteRpcUtils.buildRpcKey(interfaceName, group, version), RestModel.REST_RPC,
                BalancerStrategy.INTERFACE, request, body);
    }

    @Override
    public ServiceInstance chooseByPath(String serviceName, HttpRequest request, byte[] body) {
        // The strategy is read on every call, so a change to the registry setting applies to the
        // next choice.
        return loadBalancerProvide.chooseServer(serviceName, RestModel.REST, pathStrategy(), request, body);
    }

    @Override
    public List<ServiceInstance> getServerByRpc(String interfaceName, String version, String group) {
        return loadBalancerProvide.getServiceInstances(RemoteRpcUtils.buildRpcKey(interfaceName, group, version), BalancerStrategy.INTERFACE);
    }

    @Override
    public List<ServiceInstance> getServerByPath(String path, HttpHeaders httpHeaders, Object request) {
        // The path is first mapped to a service name, then that name's instances are listed using
        // the same strategy that chooseByPath uses.
        String serviceName = queryServiceClient.queryServiceNameByPath(path, httpHeaders, request);
        return loadBalancerProvide.getServiceInstances(serviceName, pathStrategy());
    }

    /**
     * 注册中心模式按服务名发现实例, 单体模式按拉取的 path 服务列表
     */
    private BalancerStrategy pathStrategy() {
        // A null setting counts as disabled and falls back to the PATH strategy.
        return Boolean.TRUE.equals(RestContextEnv.getRegisterCenterEnabled()) ? BalancerStrategy.SERVICE_NAME : BalancerStrategy.PATH;
    }
}
