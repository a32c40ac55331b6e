/*
 * Adapts a ServiceInstanceChooser to the ILoadBalancerClient interface. Each method forwards its
 * arguments to the injected chooser and returns the chooser's result. That result is either one
 * chosen instance or a list of candidates, looked up by rpc coordinates or by request path.
 */
package com.zalmevel.framework.remote.client.ribbon;

import com.zalmevel.framework.remote.client.ribbon.balancer.ILoadBalancerClient;
import com.zalmevel.framework.remote.ribbon.balancer.ServiceInstanceChooser;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;

public class LoadBalancerClientImpl implements ILoadBalancerClient {

    public static final String BEAN_NAME = "LoadBalancerClientImpl";


    @Autowired
    private ServiceInstanceChooser serviceInstanceChooser;

    /**
     * The chooser receives version before group, which is the reverse of this method's parameter
     * order; keep that mapping when changing either signature.
     */
    public ServiceInstance chooseServerByRpc(final String service, final String group, final String version, final HttpRequest httpRequest,
                                             final byte[] body) {
        return serviceInstanceChooser.chooseByRpc(service, version, group, httpRequest, body);
    }

    public ServiceInstance chooseServerByPath(final String path, final HttpRequest httpRequest,
                                              final byte[] body) {
        return serviceInstanceChooser.chooseByPath(path, httpRequest, body);
    }

    /**
     * Same reordering as above: version is passed before group.
     */
    public List<ServiceInstance> getServerListByRpc(final String service, final String group, final String version) {
        return serviceInstanceChooser.getServerByRpc(service, version, group);
    }

    public List<ServiceInstance> getServerListByPath(final String path, final HttpHeaders httpHeaders,
                                                     final Object request) {
        return serviceInstanceChooser.getServerByPath(path, httpHeaders, request);
    }
}
