/*
 * Static shortcuts to the current thread's Dubbo RpcContext attachments, so values set here travel
 * with that thread's next outgoing call.
 */
package com.zalmevel.framework.remote.dubbo.ext.context;

import org.apache.dubbo.rpc.RpcContext;

public class WeaverDubboRpcContext {

    public static void setAttachment(String key, String value) {
        RpcContext.getContext().setAttachment(key, value);
    }

    public static String getAttachment(String key) {
        return RpcContext.getContext().getAttachment(key);
    }

}
