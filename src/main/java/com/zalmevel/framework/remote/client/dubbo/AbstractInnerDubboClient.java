/*
 * Keeps a single process-wide DubboInnerServiceClient in a static field and forwards the static
 * doInnerInvoke to it, so setDubboInnerServiceClient must run before any invocation.
 */
package com.zalmevel.framework.remote.client.dubbo;

import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Invocation;

public abstract class AbstractInnerDubboClient {

    private static DubboInnerServiceClient dubboInnerServiceClient;

    public static <T> AsyncRpcResult doInnerInvoke(Invocation invocation, final Class<T> clazz) {
        // Throws IllegalArgumentException when no client has been set, instead of a
        // NullPointerException on the delegation below.
        if(null == dubboInnerServiceClient) {
            throw new IllegalArgumentException("AbstractInnerDubboClient DubboInnerService is null");
        }
        return dubboInnerServiceClient.doInnerInvoke(invocation, clazz);
    }

    public static void setDubboInnerServiceClient(DubboInnerServiceClient dubboInnerServiceClient) {
        AbstractInnerDubboClient.dubboInnerServiceClient = dubboInnerServiceClient;
    }

}
