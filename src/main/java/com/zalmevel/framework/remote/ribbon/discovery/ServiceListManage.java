/*
 * Defines the manager that pulls path and RPC service lists and exposes the per-mode caches, a
 * group service name list, and all RPC elements, registered or not.
 */
package com.zalmevel.framework.remote.ribbon.discovery;

import com.zalmevel.framework.remote.enums.ServiceMode;
import com.zalmevel.framework.remote.rest.rpc.protocol.RpcElement;

import java.util.List;
import java.util.Set;

public interface ServiceListManage {

    /**
     * 获取服务名列表
     *
     * @return
     */
    List<String> groupServiceName();

    void setGroupServiceName(Set<String> serviceNames);

    /**
     * 所有的rpc元素， 包含rpc注册和非注册
     *
     * @return
     */
    List<RpcElement> getAllRpcElement();

    void pullPathServiceList();

    void pullRpcServiceList();

    ServiceList getServerList(ServiceMode serviceMode);
}
