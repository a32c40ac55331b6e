/*
 * Contract behind AbstractInnerDubboClient's static doInnerInvoke, which returns an AsyncRpcResult
 * for an Invocation and expected result class.
 */
package com.zalmevel.framework.remote.client.dubbo;

import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Invocation;

public interface DubboInnerServiceClient {

    <T> AsyncRpcResult doInnerInvoke(Invocation invocation, final Class<T> clazz);

}
