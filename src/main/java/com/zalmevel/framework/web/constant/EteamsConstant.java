/*
 * Holds fixed string key names such as tenant key, employee id, device, client IP and time zone.
 * CLIENT_IP's value is all lowercase.
 */
package com.zalmevel.framework.web.constant;

public class EteamsConstant {
    public static final String ETEAMSID = "eteamsId";
    public static final String TENANT_KEY = "tenantKey";
    public static final String EMPLOYEEID = "employeeId";
    public static final String DEVICE = "device";
    public static final String CLIENT_IP = "clientip";
    public static final String TIME_ZONE = "timeZone";
    public static final String ENABLE_TRANS = "enableTrans";
}
