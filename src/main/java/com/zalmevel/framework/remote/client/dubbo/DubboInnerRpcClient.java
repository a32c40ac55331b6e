/*
 * Contract for an RPC invocation that takes the expected result type as a Class and returns an
 * AsyncRpcResult.
 */
package com.zalmevel.framework.remote.client.dubbo;

import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Invocation;

public interface DubboInnerRpcClient {

    <T> AsyncRpcResult invoke(Invocation invocation, final Class<T> clazz);

}
