/*
 * Runs on the Dubbo consumer side for each outgoing call and copies the caller's context into the
 * call's attachments so the provider can read it. That context covers tenant key, employee id,
 * time zone, enableTrans, workflow module type, eteamsId, inner API token, trace id and language.
 * Most steps resolve a value from thread context, fall back to an attachment already on the
 * current RpcContext, and write only a non-empty result, so a blank never overwrites an existing
 * attachment. Lookup failures are logged and swallowed, so a broken context source does not stop
 * the call.
 */
package com.zalmevel.framework.rpc.filter;

import com.zalmevel.common.base.inherit.InheritThreadLocalContainer;
import com.zalmevel.common.cas.context.BasicCommonContext;
import com.zalmevel.common.cas.context.TimezoneContext;
import com.zalmevel.framework.lang.LangContext;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;
import com.zalmevel.framework.rpc.security.SecurityContext;
import com.zalmevel.util.TraceIdUtil;
import com.zalmevel.workflow.common.context.ModuleThreadContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将人员租户等数据传递到下游
 */
@Activate(group = "consumer", order = Integer.MAX_VALUE)
public class RpcTransmissionFilter implements Filter {
    private final static Logger log = LoggerFactory.getLogger(RpcTransmissionFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // All attachments must be set before invoker.invoke so they go out with this call.
        setTenantKey();
        setEmployeeId();
        setTimezone();
        setEnableTrans();
        setWorkFlowModuleType();
        setEteamsId();
        SecurityContext.setInnerApiToken();
        setEsbTraceId();
        setLangType();
        return invoker.invoke(invocation);
    }

    /**
     * 添加tenantKey
     */
    private void setTenantKey() {
        String tenantKey = "";
        try {
            // If this throws, tenantKey stays "" and the attachment and inheritable container
            // fallbacks can still supply a value.
            tenantKey = TenantRpcContext.getCurrentTenantKey();
        } catch (Throwable ex) {
            log.error("获取租户提供的TenantRpcContext.getCurrentTenantKey()报错", ex);
        }
        if (StringUtils.isEmpty(tenantKey)) {
            tenantKey = RpcContext.getContext().getAttachment("tenantKey");
            if (StringUtils.isEmpty(tenantKey)) {
                tenantKey = InheritThreadLocalContainer.get();
            }
        }
        if (StringUtils.isNotEmpty(tenantKey)) {
            // An empty result leaves any existing attachment untouched.
            RpcContext.getContext().setAttachment("tenantKey", tenantKey);
        }
    }

    /**
     * 添加employeeId
     */
    private void setEmployeeId() {
        String employeeId = "";
        try {
            // When the lookup throws or finds nothing, the existing employeeId attachment is kept.
            employeeId = TenantRpcContext.getEmployeeId();
        } catch (Throwable ex) {
            log.error("获取租户提供的TenantRpcContext.getEmployeeId()报错", ex);
        }
        if (StringUtils.isEmpty(employeeId)) {
            employeeId = RpcContext.getContext().getAttachment("employeeId");
        }
        if (StringUtils.isNotEmpty(employeeId)) {
            RpcContext.getContext().setAttachment("employeeId", employeeId);
        }
    }

    /**
     * 添加时区
     */
    private void setTimezone() {
        String timeZone = "";
        try {
            // Reads TimezoneContext directly rather than TenantRpcContext.getTimeZone, so the
            // common context's time zone is not consulted here.
            timeZone = TimezoneContext.getTimezone();
        } catch (Throwable ex) {
            log.error("获取时区提供的TimezoneContext.getTimezone()报错", ex);
        }
        if (StringUtils.isEmpty(timeZone)) {
            timeZone = RpcContext.getContext().getAttachment("timeZone");
        }
        if (StringUtils.isNotEmpty(timeZone)) {
            RpcContext.getContext().setAttachment("timeZone", timeZone);
        }
    }

    /**
     * 添加模式判断
     */
    private void setEnableTrans() {
        String enableTrans = "";
        try {
            BasicCommonContext.BasicCommonInfo basicCommonInfo = BasicCommonContext.getBasicCommonInfo();
            // The null check covers a missing info object; any other failure is caught below.
            if (null != basicCommonInfo) {
                enableTrans = basicCommonInfo.getEnableTrans();
            }
        } catch (Throwable ex) {
            log.error("获取模式判断提供的BasicCommonContext.getBasicCommonInfo().getEnableTrans()报错", ex);
        }
        if (StringUtils.isEmpty(enableTrans)) {
            enableTrans = RpcContext.getContext().getAttachment("enableTrans");
        }
        if (StringUtils.isNotEmpty(enableTrans)) {
            RpcContext.getContext().setAttachment("enableTrans", enableTrans);
        }
    }

    /**
     * 添加流程模块标记
     */
    private void setWorkFlowModuleType() {
        String currentModuleType = "";
        try {
            // There is no attachment fallback here: only a non-empty module type from the thread
            // is sent.
            currentModuleType =  ModuleThreadContext.getCurrentModuleType();
        } catch (Throwable ex) {
            log.error("ModuleThreadContext.getCurrentModuleType() is fail，请联系 workflow 项目组", ex);
        }
        if(StringUtils.isNotEmpty(currentModuleType)){
            RpcContext.getContext().setAttachment("workflowModuleType", currentModuleType);
        }
    }

    /**
     * 添加Eteamsid
     */
    private void setEteamsId() {
        String eteamsId = "";
        try {
            // getEteamsId prefers the common context value set by setTargetEteamsId over CAS.
            eteamsId = TenantRpcContext.getEteamsId();
        } catch (Throwable ex) {
            log.error("获取租户提供的TenantRpcContext.getEteamsId()报错", ex);
        }
        if (StringUtils.isEmpty(eteamsId)) {
            eteamsId = RpcContext.getContext().getAttachment("eteamsId");
        }
        if (StringUtils.isNotEmpty(eteamsId)) {
            RpcContext.getContext().setAttachment("eteamsId", eteamsId);
        }

    }

    /**
     * 设置esb 相同traceId
     */
    private void setEsbTraceId() {
        String esbTraceId = "";
        try {
            esbTraceId = TraceIdUtil.getTraceId();
        } catch (Throwable ex) {
            log.error("获取esb提供的TraceIdUtil.getTraceId()报错", ex);
        }
        if (StringUtils.isEmpty(esbTraceId)) {
            // Falls back to the inbound esb_trace attachment, so the same id passes along a chain
            // of calls.
            esbTraceId = RpcContext.getContext().getAttachment("esb_trace");
        }
        if (StringUtils.isNotEmpty(esbTraceId)) {
            RpcContext.getContext().setAttachment("esb_trace", esbTraceId);
        }
    }

    /**
     * 兼容语言传递
     */
    public void setLangType() {

        // 优先从上下文中获取
        String langType = LangContext.getLangType();
        if (StringUtils.isEmpty(langType)) {
            // 上下文没有从dubbo里取
            langType = RpcContext.getContext().getAttachment(LangContext.RPC_LANG);
        }
        // Written under the same key that LangContext.getLangType reads first on the provider, so
        // the language survives the hop.
        if (StringUtils.isNotEmpty(langType)) {
            // dubbo传递下
            RpcContext.getContext().setAttachment(LangContext.RPC_LANG, langType);
        }
    }

}
