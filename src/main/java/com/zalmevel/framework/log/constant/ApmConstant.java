/*
 * String keys naming the trace fields that the logging code stores in MDC and in RPC attachments.
 */
package com.zalmevel.framework.log.constant;

public class ApmConstant {

    public static final String TRACE_ID = "traceId";

    public static final String TRACE_CODE = "traceCode";

    public static final String TRACE_DEPTH = "traceDepth";

    public static final String SORT_ID = "sortId";

    public static final String SON_ID = "sonId";

    public static final String ASC="asc";

}
