/*
 * Moves request-scoped values between incoming HTTP headers and the thread contexts used by
 * outgoing calls. putRequestHeaders copies the tenant, employee and time zone headers into
 * WeaverCommonContext. It copies the trace id and instance IP into RestContextEnv and three keys
 * into Dubbo RpcContext attachments. removeRequestHeaders clears the same eight values.
 * captureRequestHeaders takes a snapshot of them and returns a Runnable that writes them back.
 */
package com.zalmevel.framework.remote.interceptor;

import com.zalmevel.framework.context.WeaverCommonContext;
import com.zalmevel.framework.log4j2.container.MainThreadTagContainer;
import com.zalmevel.framework.remote.env.RestContextEnv;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.rpc.RpcContext;

public enum HttpContextHolder {

    INSTANCE;

    /**
     * 跨应用调用插入租号
     *
     * @param request
     */
    public final void putRequestHeaders(HttpServletRequest request) {

        // Each header is applied only when it is non-empty. A missing header leaves whatever value
        // the thread already held, so removeRequestHeaders must follow the request to keep values
        // from carrying over.
        if (StringUtils.isNotEmpty(request.getHeader("tenantKey"))) {
            WeaverCommonContext.setTargetTenantKey(request.getHeader("tenantKey"));
        }

        if (StringUtils.isNotEmpty(request.getHeader("employeeId"))) {
            WeaverCommonContext.setEmployeeId(request.getHeader("employeeId"));
        }

        if (StringUtils.isNotEmpty(request.getHeader("timeZone"))) {
            WeaverCommonContext.setTimeZone(request.getHeader("timeZone"));
        }

        if (StringUtils.isNotEmpty(request.getHeader("rest-trace-id"))) {
            RestContextEnv.setRestTraceId(request.getHeader("rest-trace-id"));
        }

        if (StringUtils.isNotEmpty(request.getHeader("rest-instance-ip"))) {
            RestContextEnv.setRestInstanceIp(request.getHeader("rest-instance-ip"));
        }

        if (StringUtils.isNotEmpty(request.getHeader("enableTrans"))) {
            RpcContext.getContext().setAttachment("enableTrans", request.getHeader("enableTrans"));
        }

        if (StringUtils.isNotEmpty(request.getHeader("workflowModuleType"))) {
            RpcContext.getContext().setAttachment("workflowModuleType", request.getHeader("workflowModuleType"));
        }

        if (StringUtils.isNotEmpty(request.getHeader("esb_trace"))) {
            RpcContext.getContext().setAttachment("esb_trace", request.getHeader("esb_trace"));
        }


    }

    public final void removeRequestHeaders() {

        // Removal is unconditional: it covers every value putRequestHeaders may have set, whether
        // or not its header was present.
        WeaverCommonContext.removeTargetTenantKey();
        WeaverCommonContext.getCommonContext().removeEmployeeId();
        WeaverCommonContext.getCommonContext().removeTimeZone();
        RestContextEnv.removeRestInstanceIp();
        RestContextEnv.removeRestTraceId();
        RpcContext.getContext().removeAttachment("enableTrans");
        RpcContext.getContext().removeAttachment("workflowModuleType");
        RpcContext.getContext().removeAttachment("esb_trace");

    }

    /**
     * 记下当前线程中 putRequestHeaders 管理的各值, 返回把它们恢复原样的操作
     * (JVM 内调用的嵌套请求在调用方线程上结束时会清除这些值)
     */
    public final Runnable captureRequestHeaders() {
        // The tenant key is read from MainThreadTagContainer.jobKeyThreadContext and written back
        // through WeaverCommonContext.setTargetTenantKey.
        String tenantKey = MainThreadTagContainer.jobKeyThreadContext.get();
        String employeeId = WeaverCommonContext.getCommonContext().getEmployeeId();
        Object timeZone = WeaverCommonContext.getCommonContext().getTimeZone();
        String restTraceId = RestContextEnv.getRestTraceId();
        String restInstanceIp = RestContextEnv.getRestInstanceIp();
        Map<String, Object> attachments = new HashMap<>();
        // A missing attachment is stored as a null value, which HashMap accepts, so the restore
        // step also clears keys that were absent at capture time.
        for (String key : new String[]{"enableTrans", "workflowModuleType", "esb_trace"}) {
            attachments.put(key, RpcContext.getContext().getObjectAttachment(key));
        }
        // The values are fixed when capture is called. Run the returned Runnable after the nested
        // call, on the thread whose context should be restored, because RpcContext.getContext() is
        // resolved only when the Runnable runs.
        return () -> {
            WeaverCommonContext.setTargetTenantKey(tenantKey);
            WeaverCommonContext.setEmployeeId(employeeId);
            // timeZone was captured as a plain Object, so it goes back through setCommonValues
            // under the timeZone key rather than through setTimeZone.
            WeaverCommonContext.getCommonContext().setCommonValues("timeZone", timeZone);
            RestContextEnv.setRestTraceId(restTraceId);
            RestContextEnv.setRestInstanceIp(restInstanceIp);
            // a null value removes the attachment
            attachments.forEach(RpcContext.getContext()::setObjectAttachment);
        };
    }


}
