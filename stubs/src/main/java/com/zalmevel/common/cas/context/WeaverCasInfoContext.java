package com.zalmevel.common.cas.context;

/**
 * Stand-in for the sign-in (CAS) module's login context, which is not part of this project.
 * No user signs in here, so every value is absent; the framework's own
 * {@code WeaverCommonContext} carries the values that are set in this program.
 */
public class WeaverCasInfoContext {

    public static String getTenantKey() {
        return null;
    }

    public static String getEteamsId() {
        return null;
    }

    public static Long getEmployeeId() {
        return null;
    }

    public static Long getSecondEmployeeId() {
        return null;
    }
}
