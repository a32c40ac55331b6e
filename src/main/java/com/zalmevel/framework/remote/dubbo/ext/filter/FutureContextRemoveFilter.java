/*
 * Consumer-side Dubbo filter that runs the call and then clears both the compatible future and the
 * future in the current thread's FutureContext. The clearing happens in a finally block, so a
 * future from this call is not left on the thread when the call returns or throws.
 */
package com.zalmevel.framework.remote.dubbo.ext.filter;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.FutureContext;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * consumer端，调用结束后清理 FutureContext 线程变量中的 Future
 *
 */
@Activate(group = "consumer", order = -9001)
public class FutureContextRemoveFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(FutureContextRemoveFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        try {
            return invoker.invoke(invocation);
        } finally {
            // Runs on both the normal and the exception path. Both slots are nulled so that
            // neither kind of future stays on the thread.
            FutureContext.getContext().setCompatibleFuture(null);
            FutureContext.getContext().setFuture(null);
        }
    }
}
