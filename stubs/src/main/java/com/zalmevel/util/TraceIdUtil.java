package com.zalmevel.util;

/**
 * Stand-in for the ESB module's trace id holder, which is not part of this project: no ESB call
 * chain runs here, so there is no ESB trace id.
 */
public class TraceIdUtil {

    public static String getTraceId() {
        return null;
    }
}
