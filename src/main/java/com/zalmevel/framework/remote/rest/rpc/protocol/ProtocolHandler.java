/*
 * Starts rpc service registration. It holds the service-ref and scope maps, and handler() finds
 * the Protocol bean in the Spring context and passes both maps to its initRpcService. Nothing is
 * registered until handler() is called.
 */
package com.zalmevel.framework.remote.rest.rpc.protocol;

import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

public class ProtocolHandler {
    private final Map<String, String> rpcServicesRef;
    private final Map<String, String> rpcServicesScope;

    private ApplicationContext applicationContext;

    public ProtocolHandler(Map<String, String> rpcServicesRef, Map<String, String> rpcServicesScope, ApplicationContext applicationContext) {
        // A null context falls back to the one in RemoteServiceSpringContextHolder, read once here
        // at construction.
        if (null == applicationContext) {
            this.applicationContext = RemoteServiceSpringContextHolder.getApplicationContext();
        } else {
            this.applicationContext = applicationContext;
        }
        Assert.notNull(rpcServicesRef, "Initialize rpc service source data cannot be empty");
        this.rpcServicesRef = rpcServicesRef;
        this.rpcServicesScope = rpcServicesScope;
    }

    /**
     * Spring's getBean by type fails when there is no Protocol bean, or when several exist and
     * none is primary.
     */
    public void handler() {
        // 获取Protocol协议实现并初始化rpc服务
        Protocol protocol = applicationContext.getBean(Protocol.class);
        protocol.initRpcService(rpcServicesRef, rpcServicesScope);
    }

}
