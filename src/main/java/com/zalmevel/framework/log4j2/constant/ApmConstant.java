/*
 * String key names for tracing values (trace id, trace code, depth, sort id and son id), shared as
 * constants.
 */
package com.zalmevel.framework.log4j2.constant;

public class ApmConstant {
    public static final String TRACE_ID = "traceId";
    public static final String TRACE_CODE = "traceCode";
    public static final String TRACE_DEPTH = "traceDepth";
    public static final String SORT_ID = "sortId";
    public static final String SON_ID = "sonId";
}
