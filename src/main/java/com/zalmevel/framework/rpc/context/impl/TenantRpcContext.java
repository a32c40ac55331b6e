/*
 * Resolves the tenant key, employee id, eteamsId, time zone and enableTrans flag for the current
 * thread. Each getter checks several holders in its own fixed order: CAS login data, Dubbo
 * attachments from the caller, two private thread-locals, the job tag and inheritable containers,
 * and the framework common context. The setTarget methods switch identity for the current thread
 * by writing to these holders. They also remove the matching incoming attachment so the lookups
 * stop returning the caller's value. Values written by the setters stay until their own remove
 * methods run.
 */
package com.zalmevel.framework.rpc.context.impl;

import com.zalmevel.common.base.inherit.InheritThreadLocalContainer;
import com.zalmevel.common.cas.context.BasicCommonContext;
import com.zalmevel.common.cas.context.TimezoneContext;
import com.zalmevel.common.cas.context.WeaverCasInfoContext;
import com.zalmevel.framework.context.WeaverCommonContext;
import com.zalmevel.framework.log4j2.container.MainThreadTagContainer;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.rpc.RpcContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class TenantRpcContext {

    /**
     * The tenant thread-local is cleared only by removeFrameworkTenantKey, the employee one by
     * removeFrameworkEmployeeId or removeTargetEmployeeId. Callers must pair them with the setters.
     */
    private static ThreadLocal<String> frameworkTenantKey = new ThreadLocal<>();
    private static ThreadLocal<String> frameworkEmployeeId = new ThreadLocal<>();

    /**
     * 获取模式判断
     */
    public static String getEnableTrans() {
        // The basic common info value wins; the enableTrans attachment is read only when that
        // value is null or empty.
        String enableTrans = BasicCommonContext.getBasicCommonInfo().getEnableTrans();
        if (StringUtils.isEmpty(enableTrans)) {
            enableTrans = RpcContext.getContext().getAttachment("enableTrans");
        }
        return enableTrans;
    }

    /**
     * 获取Eteamsid
     * 优先获取框架common
     */
    public static String getEteamsId() {
        // The framework common context comes first, then CAS data; an empty string falls through
        // just as null does.
        String result =  WeaverCommonContext.getCommonContext().getEteamsId();
        if (StringUtils.isNotEmpty(result)) {
            return result;
        }
        return WeaverCasInfoContext.getEteamsId();
    }

    /**
     * 设置eteamsId到上下文
     */
    public static void setTargetEteamsId(String eteamsId) {
        // Writes only the common context, which getEteamsId checks before CAS, so the new value
        // hides the CAS one until removeTargetEteamsId runs.
        WeaverCommonContext.setEteamsId(eteamsId);
    }

    /**
     * 移除框架的eteamsId
     */
    public static void removeTargetEteamsId() {
        WeaverCommonContext.getCommonContext().removeEteamsId();
    }

    /**
     * 禁止使用
     */
    @Deprecated
    public static void setEteamsId(String eteamsId) {
    }

    /**
     * 禁止使用
     */
    @Deprecated
    public static void removeEteamsId() {
    }

    /**
     * timeZone 时区
     */
    public static String getTimeZone() {
        // The order is the timezone context, then the timeZone attachment, then the common
        // context. The first non-empty value is returned; if all three are empty, the last
        // lookup's result (null or empty) comes back.
        String timeZone = TimezoneContext.getTimezone();
        if (StringUtils.isEmpty(timeZone)) {
            // 上下文没有则从rpc附件取
            timeZone = RpcContext.getContext().getAttachment("timeZone");
        }
        if (StringUtils.isEmpty(timeZone)) {
            // 框架上下文(如 http 请求头 timeZone)
            timeZone = (String) WeaverCommonContext.getCommonContext().getTimeZone();
        }
        return timeZone;
    }

    /**
     * 设置时区到rpc附件
     *
     * @param timeZone
     */
    public static void setAttachmentTimeZone(String timeZone) {
        // Set on this thread's Dubbo context, so getTimeZone finds it whenever the timezone
        // context is empty.
        RpcContext.getContext().setAttachment("timeZone", timeZone);
    }

    /**
     * 获取租户key
     * 可以直接返回租户key字符串
     */
    public static String getTenantKey() {
        // A non-null attachment is returned as is, without lowercasing; only values from the later
        // sources are lowercased. Example: with no attachment, a CAS key "AbC" gives "abc".
        String tenantKey = RpcContext.getContext().getAttachment("tenantKey");
        if (null != tenantKey) {
            return tenantKey;
        }
        tenantKey = WeaverCasInfoContext.getTenantKey();
        if (StringUtils.isEmpty(tenantKey)) {
            // 换成sdk的上下文
            tenantKey = getFrameworkTenantKey();
        }
        if (StringUtils.isEmpty(tenantKey)) {
            tenantKey = MainThreadTagContainer.jobKeyThreadContext.get();
        }
        if (StringUtils.isEmpty(tenantKey)) {
            tenantKey = InheritThreadLocalContainer.get();
        }
        if (StringUtils.isNotEmpty(tenantKey)) {
            // Locale.ROOT keeps the lowercasing independent of the default locale, for example the
            // Turkish dotted i.
            tenantKey = tenantKey.toLowerCase(Locale.ROOT);
        }
        return tenantKey;
    }

    /**
     * 禁止使用
     */
    @Deprecated
    public static void setTenantKey(String tenantKey) {
    }

    /**
     * 设置租户key到上下文
     */
    public static void setTargetTenantKey(String tenantKey) {
        logger.warn("TenantRpcContext.setTargetTenantKey#tenantKey:{}", tenantKey);
        // Writes all three thread-bound holders that getTenantKey falls back to, then drops the
        // incoming attachment, which getTenantKey checks before them. The CAS tenant key is still
        // checked before these holders.
        setFrameworkTenantKey(tenantKey);
        MainThreadTagContainer.jobKeyThreadContext.set(tenantKey);
        InheritThreadLocalContainer.set(tenantKey);
        RpcContext.getContext().removeAttachment("tenantKey");
    }

    /**
     * 空实现
     */
    public static void removeTargetTenantKey() {
    }

    /**
     * 禁止使用
     */
    @Deprecated
    public static void setAttachmentTenantKey(String tenantKey) {
    }

    /**
     * 移除租户key
     */
    public static void removeTenantKey() {
        // Removes the key from the Dubbo context's local values, not from its attachments;
        // removeAttachmentTenantKey clears the attachment and the logging MDC entry instead.
        RpcContext.getContext().remove("tenantKey");
    }

    /**
     * 移除租户key
     */
    public static void removeAttachmentTenantKey() {
        RpcContext.getContext().removeAttachment("tenantKey");
        MDC.remove("tenantKey");
    }

    /**
     * 清除此线程的租户信息
     */
    public static void clearTenantKey() {
        // Combines both removals above, so the attachment, the MDC entry and the local value are
        // all gone.
        RpcContext.getContext().removeAttachment("tenantKey");
        MDC.remove("tenantKey");
        RpcContext.getContext().remove("tenantKey");
    }

    private static final Logger logger = LoggerFactory.getLogger(TenantRpcContext.class);

    /**
     * 获取人员
     */
    public static String getEmployeeId() {
        // The order is the CAS second employee id, the employeeId attachment, the CAS employee id,
        // the framework thread-local, then the common context. A non-null attachment stops the
        // search even when empty, whereas an empty thread-local value is skipped.
        Long childEmployeeId = WeaverCasInfoContext.getSecondEmployeeId();
        if (null != childEmployeeId) {
            return String.valueOf(childEmployeeId);
        }
        String employeeIdRpc = RpcContext.getContext().getAttachment("employeeId");
        if (null != employeeIdRpc) {
            return employeeIdRpc;
        }
        Long employeeId = WeaverCasInfoContext.getEmployeeId();
        if(null != employeeId){
            return String.valueOf(employeeId);
        }
        String employeeIdExt = getFrameworkEmployeeId();
        if(StringUtils.isNotEmpty(employeeIdExt)){
            return employeeIdExt;
        }
        return  WeaverCommonContext.getCommonContext().getEmployeeId();
    }

    /**
     * 仅限内部使用
     */
    private static String getEmployeeIdSimple() {
        // Returns "" rather than null when CAS has no employee id, so the caller's isNotEmpty
        // check covers both cases.
        Long employeeId = WeaverCasInfoContext.getEmployeeId();
        return employeeId != null ? employeeId + "" : "";
    }

    /**
     * 获取人员
     */
    public static Long getEmployeeIdLong() {
        String employeeIdStr = getEmployeeId();
        // A literal "null" string is treated as absent. Example: "1024" gives 1024L, while "12a"
        // is logged and gives null.
        if (StringUtils.isEmpty(employeeIdStr) || "null".equalsIgnoreCase(employeeIdStr)) {
            return null;
        }
        try {
            return Long.parseLong(employeeIdStr);
        } catch (NumberFormatException e) {
            logger.error("getEmployeeIdLong error:", e);
        }
        return null;
    }

    /**
     * 主动切换priority , 不推荐使用
     */
    public static void setTargetEmployeeId(String employeeId) {
        // Removing the attachment lets getEmployeeId fall past it to the thread-local set here;
        // the CAS second and primary ids are checked earlier and still take priority when present.
        setFrameworkEmployeeId(employeeId);
        // 移除下游传递的此数据
        RpcContext.getContext().removeAttachment("employeeId");
        String employeeIdOld = getEmployeeIdSimple();
        // Logs only when CAS already holds a different employee id, compared case-insensitively.
        if (StringUtils.isNotEmpty(employeeIdOld) && !employeeId.equalsIgnoreCase(employeeIdOld)) {
            logger.warn("TenantRpcContext.setTargetEmployeeId#employeeId:{}", employeeId);
        }
        // Also stored in the common context, the last source getEmployeeId reads.
        WeaverCommonContext.getCommonContext().setCommonValues("employeeId", employeeId);
    }

    /**
     * 主动移除人员，使用了setTargetEmployeeId，这里则必须使用此方法进行配对,不推荐使用
     */
    public static void removeTargetEmployeeId() {
        logger.warn("TenantRpcContext.removeTargetEmployeeId#employeeId:{}"
                , WeaverCommonContext.getCommonContext().getEmployeeId());
        // Clears the common context and the framework thread-local.
        WeaverCommonContext.getCommonContext().removeEmployeeId();
        removeFrameworkEmployeeId();
    }

    /**
     * 切忌使用此方法
     */
    @Deprecated
    public static void setEmployeeId(String employeeId) {
    }

    @Deprecated
    public static void setAttachmentEmployeeId(String employeeId) {
    }

    /**
     * 主动移除到下游的数据
     */
    public static void removeAttachmentEmployeeId() {
        // Only the outgoing attachment is removed; the thread-local and the common context keep
        // their values.
        RpcContext.getContext().removeAttachment("employeeId");
    }

    protected static void removeEmployeeId() {
        // Like removeTenantKey, this targets the Dubbo context's local values, not the attachment.
        RpcContext.getContext().remove("employeeId");
    }


    /**
     * 获取当前eteamsId
     */
    private static String getCurrentEteamsId() {
        // Reads CAS only, skipping the common context that getEteamsId checks first.
        return WeaverCasInfoContext.getEteamsId();
    }

    public static String getCurrentTenantKey() {
        // Same lookup as getTenantKey; the RPC transmission filter calls this variant.
        return TenantRpcContext.getTenantKey();
    }

    public static String getCurrentEmployeeId() {
        return TenantRpcContext.getEmployeeId();
    }

    private static void setFrameworkTenantKey(String tenantKey) {
        frameworkTenantKey.set(tenantKey);
    }

    private static String getFrameworkTenantKey() {
        return frameworkTenantKey.get();
    }

    public static void removeFrameworkTenantKey() {
        // Leaves the job tag and the inheritable container that setTargetTenantKey also wrote.
        frameworkTenantKey.remove();
    }

    private static void setFrameworkEmployeeId(String employeeId) {
        frameworkEmployeeId.set(employeeId);
    }

    private static String getFrameworkEmployeeId() {
        return frameworkEmployeeId.get();
    }

    public static void removeFrameworkEmployeeId() {
        frameworkEmployeeId.remove();
    }

}
