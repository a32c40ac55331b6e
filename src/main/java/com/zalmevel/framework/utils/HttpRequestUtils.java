/*
 * Reads the client IP and User-Agent of the HTTP request bound to the current thread through
 * Spring's RequestContextHolder.
 */
package com.zalmevel.framework.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前线程所处理的HTTP请求的信息；不在请求线程中时返回null
 */
public class HttpRequestUtils {

    /**
     * The first X-Forwarded-For entry when a proxy set one, else the remote address.
     */
    public static String getClientIp() {
        // Outside a servlet request thread, every getter returns null.
        HttpServletRequest request = currentRequest();
        if (request == null) {
            return null;
        }
        String forwardedFor = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwardedFor)) {
            return forwardedFor.split(",")[0].trim();
        }
        // A blank header falls back to the logging module's getRealIp helper.
        return com.zalmevel.framework.log.network.HttpRequestUtils.getRealIp(request);
    }

    public static String getUserAgent() {
        HttpServletRequest request = currentRequest();
        return request == null ? null : request.getHeader("User-Agent");
    }

    private static HttpServletRequest currentRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Other RequestAttributes types, or none at all, give null.
        return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
    }
}
