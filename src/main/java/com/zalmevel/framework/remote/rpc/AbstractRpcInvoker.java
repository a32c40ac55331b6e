/*
 * Captures a proxy, its interface and the method name, parameter types and arguments from
 * RpcParams when constructed. Each getValue call passes those to doInvoke, and subclasses decide
 * how the call is carried out. No result is cached.
 */
package com.zalmevel.framework.remote.rpc;

import com.zalmevel.framework.remote.entity.RpcParams;

import java.lang.reflect.InvocationTargetException;

/**
 * 抽象RPC执行器--对RPC方法执行的封装
 * @packagename: com.zalmevel.framework.remote.rpc
 */
public abstract class AbstractRpcInvoker<T> implements RpcInvokerResult<T> {

    /**
     * 代理类--对于RPC接口进行代理
     */
    private final T proxy;

    /**
     * 代理类的类型
     */
    private final Class<T> type;

    /**
     * 执行目标方法
     */
    private final String methodName;

    /**
     * 方法类型
     */
    private final Class<?>[] parameterTypes;

    /**
     * 参数
     */
    private final Object[] arguments;

    /**
     * Checks run in order: null proxy, then null type, then whether the proxy implements the type;
     * a null rpcParams fails with a NullPointerException when its getters are read.
     */
    public AbstractRpcInvoker(T proxy, Class<T> type, RpcParams rpcParams) {
        if (proxy == null) {
            throw new IllegalArgumentException("proxy == null");
        }
        if (type == null) {
            throw new IllegalArgumentException("interface == null");
        }
        // Rejects a proxy that does not implement the interface, so doInvoke can always treat
        // proxy as a T.
        if (!type.isInstance(proxy)) {
            throw new IllegalArgumentException(proxy.getClass().getName() + " not implement interface " + type);
        }
        this.proxy = proxy;
        this.methodName = rpcParams.getMethodName();
        this.parameterTypes = rpcParams.getParameterTypes();
        this.arguments = rpcParams.getArguments();
        this.type = type;
    }


    @Override
    public Object getValue() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Every call invokes again with the same stored arguments, so side effects of the remote
        // method repeat.
        return doInvoke(proxy, methodName, parameterTypes, arguments);
    }

    @Override
    public Class<T> getInterface() {
        return type;
    }

    /**
     * 执行
     *
     * @param proxy          代理类
     * @param methodName     方法名称
     * @param parameterTypes 参数类型
     * @param arguments      参数
     * @return 返回结果
     * @throws NoSuchMethodException     函数不存在
     * @throws InvocationTargetException 调用异常
     * @throws IllegalAccessException    非法异常
     */
    protected abstract Object doInvoke(T proxy, String methodName, Class<?>[] parameterTypes, Object[] arguments) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException;
}
