package com.zalmevel.framework.remote.enums;

/**
 * PATH: 通过path执行远程调用
 * RPC: 启用远程服务方法调用
 */
public enum ServiceMode {

    /**
     * path模式
     */
    PATH,

    /**
     * rpc模式
     */
    RPC,
    /**
     * The trailing semicolon lets fields or methods be added after the constants.
     */
    ;
}
