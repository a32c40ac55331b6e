/*
 * Shared constants for the logging module: configuration property keys such as application name,
 * host IP, console level and time zone, plus a fixed service name and order value.
 */
package com.zalmevel.framework.log.constant;

public class LogConstant {

    public static final String APP_NAME = "spring.application.name";

    public static final String HOST_IP = "host.ip";

    public static final String LOG_CONSOLE_LEVEL = "log.console.level";

    public static final String WEAVER_DEPLOY = "weaver.deploy";

    public static final String LOG_TIME_ZONE = "log.time.zone";

    public static final String TISSOT_APP_NAME = "weaver-tissot-service";

    public static final int DEFAULT_ORDER = -90;

}
