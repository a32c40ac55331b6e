/*
 * Cluster invoker that wraps another invoker and copies per-thread context into Dubbo RpcContext
 * attachments before every call. The copied values are the tenant key, employee id, time zone,
 * enableTrans, workflow module type, eteams id and esb trace id; SecurityContext also sets its
 * inner API token. URL, interface, availability and destroy queries go to the directory, while the
 * call itself goes to the wrapped invoker.
 */
package com.zalmevel.framework.remote.dubbo.ext.cluster;

import com.zalmevel.common.base.inherit.InheritThreadLocalContainer;
import com.zalmevel.common.cas.context.BasicCommonContext;
import com.zalmevel.common.cas.context.TimezoneContext;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;
import com.zalmevel.framework.rpc.security.SecurityContext;
import com.zalmevel.util.TraceIdUtil;
import com.zalmevel.workflow.common.context.ModuleThreadContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.ClusterInvoker;
import org.apache.dubbo.rpc.cluster.Directory;

/**
 * 租户信息的透传
 */
public class CustomTenantClusterInvoker<T> implements ClusterInvoker<T> {
    private static final Logger logger =
            LoggerFactory.getLogger(CustomTenantClusterInvoker.class);

    /**
     * Source of URLs, interface and availability; destroy releases it together with the wrapped
     * invoker.
     */
    private final Directory<T> directory;
    private final Invoker<T> invoker;

    public CustomTenantClusterInvoker(Directory<T> directory, Invoker<T> invoker) {
        this.directory = directory;
        this.invoker = invoker;
    }

    @Override
    public URL getUrl() {
        return directory.getConsumerUrl();
    }

    public URL getRegistryUrl() {
        return directory.getUrl();
    }

    public Directory<T> getDirectory() {
        return directory;
    }

    @Override
    public boolean isDestroyed() {
        return directory.isDestroyed();
    }

    @Override
    public boolean isAvailable() {
        return directory.isAvailable();
    }

    @Override
    public void destroy() {
        directory.destroy();
        invoker.destroy();
    }

    @Override
    public Class<T> getInterface() {
        return directory.getInterface();
    }

    @Override
    public Result invoke(Invocation invocation) throws RpcException {

        // The setters must run before the delegate call, because attachments have to be in
        // RpcContext when the wrapped invoker sends the request. Each private setter logs and
        // swallows errors from its source, so a failing source only leaves that attachment as it
        // was.
        setTenantKey();
        setEmployeeId();
        setTimezone();
        setEnableTrans();
        setWorkFlowModuleType();
        setEteamsId();
        SecurityContext.setInnerApiToken();
        setEsbTraceId();
        return invoker.invoke(invocation);
    }

    @Override
    public String toString() {
        return "invoker :" + invoker + ",directory: " + directory;
    }

    private void setTenantKey() {
        // Lookup order is TenantRpcContext, then an existing tenantKey attachment, then
        // InheritThreadLocalContainer. If TenantRpcContext returns "" and the attachment holds t1,
        // t1 is written back.
        String tenantKey = "";
        try {
            tenantKey = TenantRpcContext.getCurrentTenantKey();
        } catch (Throwable ex) {
            //用户提供的TenantRpcContext.getCurrentTenantKey()报错
            logger.error("获取租户提供的TenantRpcContext.getCurrentTenantKey()报错", ex);
        }

        // 取框架设置的
        if (StringUtils.isEmpty(tenantKey)) {
            tenantKey = RpcContext.getContext().getAttachment("tenantKey");
            if (StringUtils.isEmpty(tenantKey)) {
                tenantKey = InheritThreadLocalContainer.get();
            }
        }
        // Nothing is written when every source is empty, so an absent key stays absent instead of
        // becoming an empty string.
        if (StringUtils.isNotEmpty(tenantKey)) {
            RpcContext.getContext().setAttachment("tenantKey", tenantKey);
        }
    }

    private void setEmployeeId() {
        String employeeId = "";
        try {
            employeeId = TenantRpcContext.getEmployeeId();
        } catch (Throwable ex) {
            //用户提供的TenantRpcContext.getEmployeeId()报错
            logger.error("获取租户提供的TenantRpcContext.getEmployeeId()报错", ex);
        }

        // Same fallback as the tenant key, but with no thread-local third source.
        if (StringUtils.isEmpty(employeeId)) {
            employeeId = RpcContext.getContext().getAttachment("employeeId");
        }
        if (StringUtils.isNotEmpty(employeeId)) {
            RpcContext.getContext().setAttachment("employeeId", employeeId);
        }
    }

    private void setTimezone() {
        String timeZone = "";
        try {
            timeZone = TimezoneContext.getTimezone();
        } catch (Throwable ex) {
            //用户提供的TimezoneContext.getTimezone()报错
            logger.error("获取时区提供的TimezoneContext.getTimezone()报错", ex);
        }

        if (StringUtils.isEmpty(timeZone)) {
            timeZone = RpcContext.getContext().getAttachment("timeZone");
        }
        if (StringUtils.isNotEmpty(timeZone)) {
            RpcContext.getContext().setAttachment("timeZone", timeZone);
        }
    }

    private void setEnableTrans() {
        String enableTrans = "";
        try {
            BasicCommonContext.BasicCommonInfo basicCommonInfo = BasicCommonContext.getBasicCommonInfo();
            // A null info object leaves enableTrans empty, so the value falls back to the existing
            // attachment.
            if (null != basicCommonInfo) {
                enableTrans = basicCommonInfo.getEnableTrans();
            }
        } catch (Throwable ex) {
            //用户提供的BasicCommonContext.getBasicCommonInfo().getEnableTrans()报错
            logger.error("获取模式判断提供的BasicCommonContext.getBasicCommonInfo().getEnableTrans()报错", ex);
        }

        if (StringUtils.isEmpty(enableTrans)) {
            enableTrans = RpcContext.getContext().getAttachment("enableTrans");
        }
        if (StringUtils.isNotEmpty(enableTrans)) {
            RpcContext.getContext().setAttachment("enableTrans", enableTrans);
        }
    }

    private void setWorkFlowModuleType() {
        String currentModuleType = "";
        try {
            currentModuleType = ModuleThreadContext.getCurrentModuleType();
        } catch (Throwable ex) {
            logger.error("ModuleThreadContext.getCurrentModuleType() is fail，请联系 workflow 项目组", ex);
        }
        // Unlike the other setters there is no fallback to an existing attachment; an empty module
        // type leaves any workflowModuleType attachment untouched.
        if (StringUtils.isNotEmpty(currentModuleType)) {
            RpcContext.getContext().setAttachment("workflowModuleType", currentModuleType);
        }
    }

    /**
     * eteamsId 标识
     */
    private void setEteamsId() {
        String eteamsId = "";
        try {
            eteamsId = TenantRpcContext.getEteamsId();
        } catch (Throwable ex) {
            //用户提供的TenantRpcContext.getEteamsId()报错
            logger.error("获取租户提供的TenantRpcContext.getEteamsId()报错", ex);
        }

        if (StringUtils.isEmpty(eteamsId)) {
            eteamsId = RpcContext.getContext().getAttachment("eteamsId");
        }

        if (StringUtils.isNotEmpty(eteamsId)) {
            RpcContext.getContext().setAttachment("eteamsId", eteamsId);
        }
    }

    /**
     * esb trace标识
     */
    private void setEsbTraceId() {
        // The trace id travels under the key esb_trace, which the receiving side must read by that
        // exact name.
        String esbTraceId = "";
        try {
            esbTraceId = TraceIdUtil.getTraceId();
        } catch (Throwable ex) {
            //用户提供的TraceIdUtil.getTraceId()报错
            logger.error("获取esb提供的TraceIdUtil.getTraceId()报错", ex);
        }

        if (StringUtils.isEmpty(esbTraceId)) {
            esbTraceId = RpcContext.getContext().getAttachment("esb_trace");
        }

        if (StringUtils.isNotEmpty(esbTraceId)) {
            RpcContext.getContext().setAttachment("esb_trace", esbTraceId);
        }
    }
}
