/*
 * Keeps six per-thread request values: log id, flow mark, employee id, error code, referer URL and
 * trace id. Each value sits in its own TransmittableThreadLocal, so it can follow work handed to
 * other threads. Each value has a put, a get and a clear method, and those three touch only that
 * one holder. Put ignores null or empty input, so it cannot reset a value; clear has to be called
 * for that. Getters return null when nothing was put on the current thread.
 */
package com.zalmevel.framework.util;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.zalmevel.common.base.errorcode.domain.OutErrorCode;

import org.apache.commons.lang3.StringUtils;

public class TransmittableThreadLocalUtil {

    /**
     * TransmittableThreadLocal captures the value when a task is submitted to a TTL-wrapped
     * executor. In a reused pooled thread, a value stays until it is removed.
     */
    private static final TransmittableThreadLocal<String> LOG_ID_LOCAL = new TransmittableThreadLocal<>();
    private static final TransmittableThreadLocal<String> FLOW_MARK_LOCAL = new TransmittableThreadLocal<>();
    private static final TransmittableThreadLocal<String> EMPLOYEE_ID_LOCAL = new TransmittableThreadLocal<>();
    private static final TransmittableThreadLocal<OutErrorCode> ERROR_CODE_LOCAL = new TransmittableThreadLocal<>();
    private static final TransmittableThreadLocal<String> REFERER_URL_LOCAL = new TransmittableThreadLocal<>();
    private static final TransmittableThreadLocal<String> TRACE_ID_LOCAL = new TransmittableThreadLocal<>();

    /**
     * Example: putLogId("") after putLogId("a") keeps "a", because the empty check returns before
     * set.
     */
    public static void putLogId(String logId) {
        if (StringUtils.isEmpty(logId)) {
            return;
        }
        LOG_ID_LOCAL.set(logId);
    }

    public static void putFlowMark(String flowMark) {
        if (StringUtils.isEmpty(flowMark)) {
            return;
        }
        FLOW_MARK_LOCAL.set(flowMark);
    }

    public static void putOutErrorCode(OutErrorCode outErrorCode) {
        if (outErrorCode == null) {
            return;
        }
        ERROR_CODE_LOCAL.set(outErrorCode);
    }

    public static void putEmployeeId(String employeeId) {
        if (StringUtils.isEmpty(employeeId)) {
            return;
        }
        EMPLOYEE_ID_LOCAL.set(employeeId);
    }

    public static void putRefererUrl(String refererUrl) {
        if (StringUtils.isEmpty(refererUrl)) {
            return;
        }
        REFERER_URL_LOCAL.set(refererUrl);
    }

    public static void putTraceId(String traceId) {
        if (StringUtils.isEmpty(traceId)) {
            return;
        }
        TRACE_ID_LOCAL.set(traceId);
    }

    public static String getLogId() {
        return LOG_ID_LOCAL.get();
    }

    public static String getFlowMark() {
        return FLOW_MARK_LOCAL.get();
    }

    public static OutErrorCode getOutErrorCode() {
        return ERROR_CODE_LOCAL.get();
    }

    public static String getEmployeeId() {
        return EMPLOYEE_ID_LOCAL.get();
    }

    public static String getRefererUrl() {
        return REFERER_URL_LOCAL.get();
    }

    public static String getTraceId() {
        return TRACE_ID_LOCAL.get();
    }

    /**
     * Removes only the log id; each of the other five values needs its own clear call.
     */
    public static void clearLogId() {
        LOG_ID_LOCAL.remove();
    }

    public static void clearFlowMark() {
        FLOW_MARK_LOCAL.remove();
    }

    public static void clearErrorCode() {
        ERROR_CODE_LOCAL.remove();
    }

    public static void clearEmployeeId() {
        EMPLOYEE_ID_LOCAL.remove();
    }

    public static void clearRefererUrl() {
        REFERER_URL_LOCAL.remove();
    }

    public static void clearTraceId() {
        TRACE_ID_LOCAL.remove();
    }

}
