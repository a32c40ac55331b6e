/*
 * Dubbo provider-side filter that, when a served call throws, records an error code built from the
 * exception and then rethrows. If no chain exists yet, the new code becomes the head of one,
 * stored as the outErrorCode context attachment. Otherwise it is appended to the end of the chain
 * found in that attachment or in the thread-local slot, so nested failures pile up in call order.
 */
package com.zalmevel.common.base.errorcode.filter;

import com.zalmevel.common.base.errorcode.builder.ErrorCodeBuilder;
import com.zalmevel.common.base.errorcode.config.ErrorCodeConfig;
import com.zalmevel.common.base.errorcode.domain.OutErrorCode;
import com.zalmevel.framework.util.TransmittableThreadLocalUtil;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

/**
 * Rpc error_code response
 */
@Configuration
@Activate(group = "provider", order = -30000)
public class ErrRpcGlobalProviderFilter implements Filter {

    private ErrorCodeConfig errorCodeConfig;

    public void setErrorCodeConfig(ErrorCodeConfig errorCodeConfig) {
        this.errorCodeConfig = errorCodeConfig;
    }

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @SuppressWarnings("all")
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        // Same gate as the consumer filter: monitor-flow mode alone, or error codes plus RPC
        // support for an app that is not on the blacklist.
        if (errorCodeConfig != null && (errorCodeConfig.isMonitorFlow()
                || errorCodeConfig.isErrorCodeOpen()
                && errorCodeConfig.isOpenRpc() && !errorCodeConfig
                .isAppNameInBlackList())) {
            RpcContext context = RpcContext.getContext();

            try {
                return invoker.invoke(invocation);
            } catch (Throwable e) {
                if (context != null) {
                    OutErrorCode crossErrorCode = (OutErrorCode) context.getObjectAttachment("outErrorCode");
                    if (crossErrorCode == null) {
                        crossErrorCode = TransmittableThreadLocalUtil.getOutErrorCode();
                    }

                    OutErrorCode localErrorCode = ErrorCodeBuilder.buildDefaultOutErrorCode(e);

                    // With no chain yet, this failure starts one and is set as the context
                    // attachment.
                    if (crossErrorCode == null) {
                        // 若未开启栈日志，则不对外抛出异常堆栈信息
                        if (!errorCodeConfig.isOpenErrorCodePrintStacktrace()) {
                            localErrorCode.setStackContext(null);
                        }

                        context.setAttachment("outErrorCode", localErrorCode);
                        logger.error("localErr: " + localErrorCode, e);
                    } else {
                        // 若未开启栈日志，则不对外抛出异常堆栈信息
                        if (!errorCodeConfig.isOpenErrorCodePrintStacktrace()) {
                            // Only the chain head found here and the new node lose their stack.
                            // Nodes in between keep theirs.
                            crossErrorCode.setStackContext(null);
                            localErrorCode.setStackContext(null);
                        }

                        // Walks the next links to the tail, e.g. head → A → B ends at B, and
                        // appends the new code after it. prev is not set on the new node.
                        while (crossErrorCode.getNext() != null) {
                            crossErrorCode = crossErrorCode.getNext();
                        }
                        crossErrorCode.setNext(localErrorCode);
                    }
                }
                throw e;
            }
        }

        return invoker.invoke(invocation);
    }

}
