package com.zalmevel.common.cas.context;

import com.alibaba.ttl.TransmittableThreadLocal;

/**
 * 登录信息上下文：由登录认证（CAS）按线程写入，框架只读取，用于向下游透传租户与人员
 */
public class WeaverCasInfoContext {

    private static final TransmittableThreadLocal<String> TENANT_KEY = new TransmittableThreadLocal<>();
    private static final TransmittableThreadLocal<String> ETEAMS_ID = new TransmittableThreadLocal<>();
    private static final TransmittableThreadLocal<Long> EMPLOYEE_ID = new TransmittableThreadLocal<>();
    private static final TransmittableThreadLocal<Long> SECOND_EMPLOYEE_ID = new TransmittableThreadLocal<>();

    /**
     * Sets all four values of the current thread; null clears one.
     */
    public static void set(String tenantKey, String eteamsId, Long employeeId, Long secondEmployeeId) {
        TENANT_KEY.set(tenantKey);
        ETEAMS_ID.set(eteamsId);
        EMPLOYEE_ID.set(employeeId);
        SECOND_EMPLOYEE_ID.set(secondEmployeeId);
    }

    public static String getTenantKey() {
        return TENANT_KEY.get();
    }

    public static String getEteamsId() {
        return ETEAMS_ID.get();
    }

    public static Long getEmployeeId() {
        return EMPLOYEE_ID.get();
    }

    /**
     * 兼职（副）人员id，存在时优先于主人员id透传
     */
    public static Long getSecondEmployeeId() {
        return SECOND_EMPLOYEE_ID.get();
    }
}
