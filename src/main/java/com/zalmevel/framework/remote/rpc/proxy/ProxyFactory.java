package com.zalmevel.framework.remote.rpc.proxy;

import com.zalmevel.framework.remote.entity.RpcParams;
import com.zalmevel.framework.remote.rpc.RpcInvokerResult;

/**
 * The class ProxyFactory.
 *
 */
public interface ProxyFactory {

    /**
     * Rpc invoker rpc invoker result.
     *
     * @param <T>        the type parameter
     * @param proxyInstance  the proxy service
     * @param returnType the return types
     * @param rpcParams  the rpc params
     * @return the rpc invoker result
     */
    <T> RpcInvokerResult<T> getRpcInvoker(T proxyInstance, Class<T> returnType, RpcParams rpcParams);
}
