/*
 * Writes a message at info level through one shared logger, so static helpers can log without
 * their own logger.
 */
package com.zalmevel.framework.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 框架内部的简单日志入口，供不便持有自己 logger 的静态工具类（如 IncompleteParseRetry）使用。
 */
public class MyLog {

    private static final Logger log = LoggerFactory.getLogger(MyLog.class);

    public static void log(String message) {
        log.info(message);
    }
}
