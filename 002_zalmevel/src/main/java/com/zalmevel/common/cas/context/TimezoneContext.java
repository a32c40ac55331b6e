package com.zalmevel.common.cas.context;

import com.alibaba.ttl.TransmittableThreadLocal;

/**
 * 当前用户时区，由登录认证按线程写入
 */
public class TimezoneContext {

    private static final TransmittableThreadLocal<String> TIMEZONE = new TransmittableThreadLocal<>();

    public static void setTimezone(String timezone) {
        TIMEZONE.set(timezone);
    }

    public static String getTimezone() {
        return TIMEZONE.get();
    }
}
