package com.zalmevel.framework.remote.enums;

/**
 * 协议类型
 */
public enum ProtocolEnum {

    /**
     * 走HTTP通信
     */
    HTTP,


    /**
     * 走二进制传输
     */
    HESSIAN
}
