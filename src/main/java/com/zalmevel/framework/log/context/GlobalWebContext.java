/*
 * Reads one header from the HTTP request that Spring's RequestContextHolder binds to the current
 * thread. Outside a request, currentRequestAttributes throws IllegalStateException. That exception
 * is swallowed, so callers get null; a missing header also yields null.
 */
package com.zalmevel.framework.log.context;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class GlobalWebContext {
    private static Logger logger = LoggerFactory.getLogger(GlobalWebContext.class);

    public static String getHeaderValue(String name) {
        String value = null;
        try {
            ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            if (sra != null) {
                HttpServletRequest request = sra.getRequest();
                if (request != null) {
                    value = request.getHeader(name);
                }
            }
        } catch (Exception e) {

        }
        return value;
    }
    
}
