/*
 * Sends service-governance log lines to a single SLF4J logger named after this class.
 */
package com.zalmevel.framework.servicegovernance.sentinel.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务治理日志
 */
public class ServiceGovernanceLogUtil {

    private static final Logger log = LoggerFactory.getLogger(ServiceGovernanceLogUtil.class);

    public static void info(String format, Object... arguments) {
        // The format uses SLF4J {} placeholders.
        log.info(format, arguments);
    }
}
