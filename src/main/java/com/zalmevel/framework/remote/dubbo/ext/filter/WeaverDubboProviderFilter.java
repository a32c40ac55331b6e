/*
 * Provider-side filter that, before running the call, moves the _clientIp and _requestPath
 * attachments from the incoming RpcContext into ServiceRouteThreadLocal so provider code can read
 * them. The values come from WeaverDubboConsumerFilter on the caller side. The thread locals are
 * overwritten at the start of each call rather than reset afterwards.
 */
package com.zalmevel.framework.remote.dubbo.ext.filter;

import com.zalmevel.framework.servicegovernance.filter.ServiceRouteThreadLocal;
import com.zalmevel.framework.servicegovernance.route.ServiceRouteAPI;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;

/**
 * provider端，将rpc上下文中的clientIp和请求路径存入线程变量
 *
 */
@Activate(group = "provider", order = -2147483449)
public class WeaverDubboProviderFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        // 服务路由信息
        addServiceRouteInfoToThreadLocal();

        // The thread locals are already set, so the provider method sees the caller's route
        // information.
        return invoker.invoke(invocation);
    }

    /**
     * Copies the keys set by WeaverDubboConsumerFilter into thread locals before the provider
     * runs. Blank values clear the corresponding thread local, and any error is ignored so the
     * call still proceeds.
     */
    private void addServiceRouteInfoToThreadLocal() {
        try {
            // Returns early without touching the thread locals, so any values already on the
            // thread stay as they were.
            if (!ServiceRouteAPI.isHttpAvailable()) {
                return;
            }
            RpcContext context = RpcContext.getContext();

            String clientIp = context.getAttachment("_clientIp");
            if (StringUtils.isNotEmpty(clientIp)) {
                ServiceRouteThreadLocal.setClientIp(clientIp);
            } else {
                // Clearing stops a client IP left from an earlier call on the same thread from
                // carrying over into this one.
                ServiceRouteThreadLocal.setClientIp(null);
            }

            String requestPath = context.getAttachment("_requestPath");
            if (StringUtils.isNotEmpty(requestPath)) {
                ServiceRouteThreadLocal.setPath(requestPath);
            } else {
                ServiceRouteThreadLocal.setPath(null);
            }
        } catch (Exception e) {
        }
    }
}
