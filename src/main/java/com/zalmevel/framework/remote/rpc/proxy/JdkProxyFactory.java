/*
 * Builds an RPC invoker that calls the target method reflectively on a JDK proxy instance.
 * AbstractRpcInvoker supplies the method name, parameter types and arguments to doInvoke.
 */
package com.zalmevel.framework.remote.rpc.proxy;

import com.zalmevel.framework.remote.entity.RpcParams;
import com.zalmevel.framework.remote.rpc.AbstractRpcInvoker;
import com.zalmevel.framework.remote.rpc.RpcInvokerResult;

import java.lang.reflect.InvocationTargetException;

/**
 * JDK 动态代理的执行器: 按方法名与参数类型在代理类上反射调用
 */
public class JdkProxyFactory implements ProxyFactory {

    @Override
    public <T> RpcInvokerResult<T> getRpcInvoker(T proxyInstance, Class<T> returnType, RpcParams rpcParams) {
        return new AbstractRpcInvoker<T>(proxyInstance, returnType, rpcParams) {
            @Override
            protected Object doInvoke(T proxy, String methodName, Class<?>[] parameterTypes, Object[] arguments)
                    throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
                // getMethod finds only public methods, including inherited ones. A missing method
                // throws NoSuchMethodException, and the target's own exception arrives wrapped in
                // InvocationTargetException.
                return proxy.getClass().getMethod(methodName, parameterTypes).invoke(proxy, arguments);
            }
        };
    }
}
