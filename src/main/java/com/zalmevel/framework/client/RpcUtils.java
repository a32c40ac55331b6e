package com.zalmevel.framework.client;

import org.apache.dubbo.rpc.Constants;
import org.apache.dubbo.rpc.Invoker;

public class RpcUtils {

    /**
     * True for a reference served in the same JVM (injvm protocol).
     */
    public static boolean isInJvmRefer(Invoker<?> invoker) {
        return invoker != null && invoker.getUrl() != null && Constants.LOCAL_PROTOCOL.equals(invoker.getUrl().getProtocol());
    }
}
