/*
 * Hands out an RpcInvokerResult for a proxy and its interface by creating a new JdkProxyFactory on
 * every call.
 */
package com.zalmevel.framework.remote.rpc;

import com.zalmevel.framework.remote.entity.RpcParams;
import com.zalmevel.framework.remote.rpc.proxy.JdkProxyFactory;

/**
 * RPC远程调用实现
 * @packagename: com.zalmevel.framework.remote.rpc
 */
public class RpcRemoteFactory {

    /**
     * 获取动态代理的调用者
     * @return
     */
    public <T> RpcInvokerResult<T> getInvoke(T proxy, Class<T> type, RpcParams rpcParams) {
        return new JdkProxyFactory().getRpcInvoker(proxy, type, rpcParams);
    }
}
