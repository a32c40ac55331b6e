package com.zalmevel.framework.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 堆栈转字符串
 */
public class StackUtils {

    /**
     * The calling thread's stack, one frame per line.
     */
    public static String printStackTrace() {
        return printStackTrace(new Throwable("stack trace"), false);
    }

    /**
     * The throwable's stack trace; empty for null. With singleLine the line breaks are dropped, so
     * it fits one line (e.g. a properties value).
     */
    public static String printStackTrace(Throwable throwable, boolean singleLine) {
        if (throwable == null) {
            return "";
        }
        StringWriter buffer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(buffer, true));
        String trace = buffer.toString();
        return singleLine ? trace.replace("\r", "").replace("\n", " ") : trace;
    }
}
