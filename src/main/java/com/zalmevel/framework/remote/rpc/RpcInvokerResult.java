package com.zalmevel.framework.remote.rpc;

import java.lang.reflect.InvocationTargetException;

/**
 * RPC执行结果接口
 * @packagename: com.zalmevel.framework.remote.rpc
 */
public interface RpcInvokerResult<T> {

    /**
     * 获取代理类-接口类型
     * @return
     */
    Class<T> getInterface();

    /**
     * 获取执行结果
     * @return
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    Object getValue() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException;
}
