/*
 * An RpcException subtype built only from an error code and a message, carrying no cause.
 */
package com.zalmevel.framework.remote.dubbo.ext.exception;

import org.apache.dubbo.rpc.RpcException;

/**
 * provider返回校验未通过：返回给调用方的结果，代替超出调用方可接收大小（rpcAcceptedSize）的原结果
 */
public class ResponseValidationException extends RpcException {

    private static final long serialVersionUID = 1L;

    public ResponseValidationException(int code, String message) {
        super(code, message);
    }
}
