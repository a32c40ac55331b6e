package com.zalmevel.common.cas.context;

/**
 * Stand-in for the sign-in (CAS) module's time-zone context, which is not part of this project:
 * no user signs in here, so there is no user time zone.
 */
public class TimezoneContext {

    public static String getTimezone() {
        return null;
    }
}
