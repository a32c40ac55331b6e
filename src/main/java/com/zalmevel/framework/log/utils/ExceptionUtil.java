package com.zalmevel.framework.log.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /**
     * The full stack trace as printed by printStackTrace.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter buffer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(buffer, true));
        return buffer.toString();
    }
}
