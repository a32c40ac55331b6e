/*
 * Helpers for controller error handling. They attach an error code to a WeaResult and force it
 * into the failed state. They also clear error-code traces left in the Dubbo RPC context and the
 * thread-local slot.
 */
package com.zalmevel.common.base.errorcode.utils;

import com.zalmevel.common.base.entity.result.WeaResult;
import com.zalmevel.common.base.errorcode.builder.ErrorCodeBuilder;
import com.zalmevel.common.base.errorcode.domain.OutErrorCode;
import com.zalmevel.framework.util.TransmittableThreadLocalUtil;

import org.apache.dubbo.rpc.RpcContext;

public class ControllerErrHandlerUtil {

    /**
     * A null result makes this return before any error code is built.
     */
    public static void handleError(Throwable e, WeaResult<?> weaResult) {

        if (weaResult == null) {
            return;
        }

        OutErrorCode outErrorCode = ErrorCodeBuilder.buildDefaultOutErrorCode(e);

        weaResult.setOutErrorCode(outErrorCode);
        weaResult.getOutErrorCode().saveToReturn();

        setErrInfoToWeaResult(weaResult);
    }

    public static void handlerError(OutErrorCode outErrorCode, WeaResult<?> weaResult) {

        if (weaResult == null) {
            return;
        }

        weaResult.setOutErrorCode(outErrorCode);
        outErrorCode.saveToReturn();

        setErrInfoToWeaResult(weaResult);
    }

    /**
     * Forces fail to true, status to false and code to 500. The checks only avoid redundant setter
     * calls.
     */
    private static void setErrInfoToWeaResult(WeaResult<?> weaResult) {
        if (!weaResult.isFail()) {
            weaResult.setFail(true);
        }

        if (weaResult.isStatus()) {
            weaResult.setStatus(false);
        }

        if (weaResult.getCode() != 500) {
            weaResult.setCode(500);
        }
    }

    /**
     * When no RPC context exists the method returns early, so the thread-local slot is left
     * untouched in that case.
     */
    public static void clearOutErrorCode() {
        RpcContext rpcContext = RpcContext.getContext();
        if (rpcContext == null) {
            return;
        }
        rpcContext.removeAttachment("outErrorCode");
        rpcContext.remove("outErrorCode");

        TransmittableThreadLocalUtil.clearErrorCode();
    }

}
