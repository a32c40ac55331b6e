package com.zalmevel.framework.remote.ribbon.balancer;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;

/**
 * Picks one service instance per outgoing call, either by RPC interface, version and group or by
 * service name; the getServer methods return the full candidate lists.
 */
public interface ServiceInstanceChooser {

    /**
     * 获取server
     *
     * @param interfaceName
     * @param version
     * @param group
     * @param request
     * @param body
     * @return
     */
    ServiceInstance chooseByRpc(String interfaceName, String version, String group, final HttpRequest request, final byte[] body);

    /**
     * 获取server
     *
     * @param serviceName
     * @param request
     * @param body
     * @return
     */
    ServiceInstance chooseByPath(String serviceName, final HttpRequest request, final byte[] body);

    List<ServiceInstance> getServerByRpc(String interfaceName, String version, String group);

    List<ServiceInstance> getServerByPath(String path, HttpHeaders httpHeaders, Object request);
}
