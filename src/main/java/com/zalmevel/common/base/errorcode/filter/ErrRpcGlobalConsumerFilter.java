/*
 * Dubbo consumer-side filter that runs before each outgoing call. It wipes any error code left in
 * the RPC context attachment and in the thread-local slot, so the new call does not start with an
 * earlier call's code.
 */
package com.zalmevel.common.base.errorcode.filter;

import com.zalmevel.common.base.errorcode.config.ErrorCodeConfig;
import com.zalmevel.common.base.errorcode.utils.ControllerErrHandlerUtil;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

/**
 * Rpc error_code response
 */
@Configuration
@Activate(group = "consumer", order = -30000)
public class ErrRpcGlobalConsumerFilter implements Filter {

    private ErrorCodeConfig errorCodeConfig;

    public void setErrorCodeConfig(ErrorCodeConfig errorCodeConfig) {
        this.errorCodeConfig = errorCodeConfig;
    }

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        // && binds tighter than ||, so monitor-flow mode alone enables clearing. Otherwise error
        // codes, RPC support and an app name not on the blacklist are all required. A null config
        // skips straight to the plain call.
        if (errorCodeConfig != null && (errorCodeConfig.isMonitorFlow()
                || errorCodeConfig.isErrorCodeOpen()
                && errorCodeConfig.isOpenRpc() && !errorCodeConfig
                .isAppNameInBlackList())) {
            try {
                ControllerErrHandlerUtil.clearOutErrorCode();
                return invoker.invoke(invocation);
            } catch (Throwable e) {
                // This catch runs both when clearing fails and when the call itself throws. The
                // throwable is logged and rethrown unchanged.
                logger.error("remove out error code key error, cause by: " + e.getMessage(), e);
                throw e;
            }
        }

        return invoker.invoke(invocation);
    }

}
