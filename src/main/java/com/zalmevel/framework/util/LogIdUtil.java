/*
 * Builds a log id from a random UUID, an underscore and the current epoch milliseconds.
 */
package com.zalmevel.framework.util;

import java.util.UUID;

public class LogIdUtil {
    /**
     * @return logid
     */
    public static String getLogId() {
        return UUID.randomUUID() + "_" + System.currentTimeMillis();
    }
}
