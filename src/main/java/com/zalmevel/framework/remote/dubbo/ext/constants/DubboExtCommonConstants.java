/*
 * Holds two shared string key constants, rpcExMsg and rpcAcceptedSize.
 */
package com.zalmevel.framework.remote.dubbo.ext.constants;

public interface DubboExtCommonConstants {

    String RPC_EXCEPTION_MSG = "rpcExMsg";

    String RPC_ACCEPTED_SIZE = "rpcAcceptedSize";

}
