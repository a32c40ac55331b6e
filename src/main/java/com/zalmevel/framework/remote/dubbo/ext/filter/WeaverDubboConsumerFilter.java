/*
 * Consumer-side filter, placed near the front of the chain, that fills request details into
 * outgoing RpcContext attachments before invoking. The device attachment falls back to the HTTP
 * user agent and clientip falls back to the HTTP client IP. Each fallback is used only when no
 * value is already present and the fallback itself is non-blank. It then copies the service-route
 * client IP and path from ServiceRouteThreadLocal into _clientIp and _requestPath, which
 * WeaverDubboProviderFilter reads on the provider side.
 */
package com.zalmevel.framework.remote.dubbo.ext.filter;

import com.zalmevel.framework.utils.HttpRequestUtils;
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
 * consumer端，拿到device和clientIp放到rpc context
 *
 */
@Activate(group = "consumer", order = -2147483449)
public class WeaverDubboConsumerFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        // 获取客户端device
        String device = RpcContext.getContext().getAttachment("device");
        // A value already attached is kept, so an explicitly supplied device is never overwritten.
        if (StringUtils.isBlank(device)) {
            device = HttpRequestUtils.getUserAgent();
            if (StringUtils.isNotBlank(device)) {
                RpcContext.getContext().setAttachment("device", device);
            }
        }

        // 获取客户端clientIp
        String clientIp = RpcContext.getContext().getAttachment("clientip");
        // The same rule as for device applies: a blank value is looked up from the current HTTP
        // request and attached only if one is found.
        if (StringUtils.isBlank(clientIp)) {
            clientIp = HttpRequestUtils.getClientIp();
            if (StringUtils.isNotBlank(clientIp)) {
                RpcContext.getContext().setAttachment("clientip", clientIp);
            }
        }

        // Runs on every call. Any exception inside is swallowed, so route information never blocks
        // the invocation.
        addServiceRouteInfoToRpcContext();

        return invoker.invoke(invocation);
    }

    private void addServiceRouteInfoToRpcContext() {
        try {
            // When ServiceRouteAPI reports no HTTP availability, the route attachments are left
            // unset.
            if (!ServiceRouteAPI.isHttpAvailable()) {
                return;
            }
            RpcContext context = RpcContext.getContext();
            String clientIp = ServiceRouteThreadLocal.getClientIp();
            // Empty values are not attached, so the provider side sees the key as missing and
            // clears its thread local.
            if (StringUtils.isNotEmpty(clientIp)) {
                context.setAttachment("_clientIp", clientIp);
            }

            String path = ServiceRouteThreadLocal.getPath();
            if (StringUtils.isNotEmpty(path)) {
                context.setAttachment("_requestPath", path);
            }
        } catch (Exception e) {
        }
    }
}
