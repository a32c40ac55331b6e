package com.zalmevel.framework.remote.client.ribbon.balancer;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;

public interface ILoadBalancerClient {

    /**
     * 根据rpc信息选择对应服务实例
     * @return 对应的服务实例应用
     *
     * @param appCode app
     * @param interfaceName 接口名
     * @param rpcName rpc名
     * @param request 请求
     * @param body 请求体
     */
    ServiceInstance chooseServerByRpc(String appCode, String interfaceName, String rpcName,final HttpRequest request,final byte[] body);

    /**
     * Path-based counterpart of chooseServerByRpc. It picks one instance using the request and its
     * raw body bytes.
     */
    ServiceInstance chooseServerByPath(String appCode, final HttpRequest request, final byte[] bytes);

    /**
     * Lists candidate instances for an rpc instead of choosing one.
     */
    List<ServiceInstance> getServerListByRpc(String interfaceName, String rpcName,String contextPath);

    /**
     * Lists candidates for a context path. The headers and request object are passed along for
     * routing.
     */
    List<ServiceInstance> getServerListByPath(String contextPath, HttpHeaders headers, Object request);
}
