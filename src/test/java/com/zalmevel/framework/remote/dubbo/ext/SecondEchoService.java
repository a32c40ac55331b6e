package com.zalmevel.framework.remote.dubbo.ext;

import com.zalmevel.application.dubbo.EchoService;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;
import com.zalmevel.framework.servicegovernance.filter.ServiceRouteThreadLocal;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.dubbo.rpc.RpcContext;

/**
 * The second provider of the example interface in DubboExtJobsTest (dubbo-ext-dubbo.xml). echo answers
 * "second:&lt;message&gt;" after {@link #delayMillis} and counts its calls; a message "employee:&lt;id&gt;" switches the
 * provider to that employee during the call. attachments adds what the provider filter put into ServiceRouteThreadLocal.
 */
public class SecondEchoService implements EchoService {

    static volatile long delayMillis;
    static final AtomicInteger calls = new AtomicInteger();

    @Override
    public String echo(String message) {
        calls.incrementAndGet();
        if (message.startsWith("employee:")) {
            TenantRpcContext.setTargetEmployeeId(message.substring("employee:".length()));
        }
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "second:" + message;
    }

    @Override
    public String fail(String message) {
        throw new IllegalStateException(message);
    }

    @Override
    public Map<String, String> attachments() {
        Map<String, String> result = new TreeMap<>(RpcContext.getContext().getAttachments());
        result.put("route.clientIp", String.valueOf(ServiceRouteThreadLocal.getClientIp()));
        result.put("route.path", String.valueOf(ServiceRouteThreadLocal.getPath()));
        ServiceRouteThreadLocal.remove();
        return result;
    }
}
