package com.zalmevel.framework.remote.rest.rpc.protocol;

import com.zalmevel.framework.remote.rest.RestContext;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;

/**
 * rpc协议处理
 *
 */
public interface Protocol {
    /**
     * 处理rpc请求逻辑
     *
     * @return
     */
    HttpHandler getHttpHandler();

    /**
     * 负责初始化数据源中rpc服务.
     */
    void initRpcService(final Map<String, String> rpcServicesRef, Map<String, String> rpcServicesScope);

    /**
     * @param serviceType      服务class type
     * @param url              服务路由
     * @param restContext      操作逻辑
     * @param extraHttpHeaders http入参
     * @param rpcService
     * @return 服务代理对象
     */
    <T> T createProxyFactory(Class<T> serviceType, URL url, RestContext restContext,
                             HttpHeaders extraHttpHeaders,
                             String rpcService);

    /**
     * @return 待发布的服务集合
     */
    List<RpcElement> getRpcElements();

    /**
     * Whether calls to rpcService may be served in-process instead of over HTTP. The shown
     * implementation answers true unless the scope is "remote".
     */
    boolean shouldJvmRefer(String rpcService);
}
