/*
 * Property keys for the Spring application name and the host IP.
 */
package com.zalmevel.framework.log4j2.constant;

public class LogConstant {
    public static final String APP_NAME = "spring.application.name";
    public static final String HOST_IP = "host.ip";


}
