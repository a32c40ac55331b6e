package com.zalmevel.util;

import com.alibaba.ttl.TransmittableThreadLocal;

/**
 * esb调用链的traceId，按线程保存，透传为"esb_trace"
 */
public class TraceIdUtil {

    private static final TransmittableThreadLocal<String> TRACE_ID = new TransmittableThreadLocal<>();

    public static void setTraceId(String traceId) {
        TRACE_ID.set(traceId);
    }

    public static String getTraceId() {
        return TRACE_ID.get();
    }
}
