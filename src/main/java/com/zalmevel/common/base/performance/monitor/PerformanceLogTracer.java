/*
 * Adds a trace id and an "-mq" marked call-sequence value to the current thread's SLF4J MDC so
 * that log lines carry them, and removes both keys again when the work is done.
 */
package com.zalmevel.common.base.performance.monitor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class PerformanceLogTracer {

    /**
     * MDC，用于将trace信息注入打印本地日志的调用链
     */
    public static void setMqMdc(String traceId) {
        if ( StringUtils.isNotEmpty(traceId) ) {
            if (StringUtils.isEmpty(MDC.get("traceId"))) {
                MDC.put("traceId", traceId);
            }
            // An absent "asc" starts at "1", giving "1-mq"; an existing "1.2" becomes "1.2-mq". A
            // second call finds "-mq" and leaves the value unchanged.
            String asc = StringUtils.isEmpty(MDC.get("asc")) ? "1" : MDC.get("asc");
            if(!asc.contains("-mq")){
                MDC.put("asc", asc + "-mq");
            }
        }
    }
    /**
     * 清除调用后，种下的MDC，用于将mq中的trace信息注入打印本地日志的调用链
     */
    public static void removeMqMdc() {
        // Both keys are removed even if traceId was already in the MDC before setMqMdc ran.
        MDC.remove("traceId");
        MDC.remove("asc");
    }
}
