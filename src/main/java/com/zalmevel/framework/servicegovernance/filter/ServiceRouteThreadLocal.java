/*
 * Gives static, per-thread access to one ServiceRouteHttpParam, so a request's captured path,
 * client IP and headers can be read later on the same thread without being passed along. The
 * holder is created lazily on first access, so getters never see a null holder, and setters write
 * into it in place. remove() must run when the request ends, as the HTTP filter does in its
 * finally block.
 */
package com.zalmevel.framework.servicegovernance.filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.util.CollectionUtils;

/**
 * 服务治理/灰度/http/ThreadLocal
 */
public class ServiceRouteThreadLocal {

    /**
     * Joins multiple values of one header into a single string in getRouteHeaders.
     */
    public static final String SEPARATOR = ",";

    public static final String _CLIENT_IP = "_clientIp";

    public static final String _REQUEST_PATH = "_requestPath";

    /**
     * After remove(), the next get on this thread creates a fresh empty holder through
     * initialValue.
     */
    public static ThreadLocal<ServiceRouteHttpParam> httpBeanThreadLocal = new ThreadLocal<ServiceRouteHttpParam>() {
        @Override
        protected ServiceRouteHttpParam initialValue() {
            return new ServiceRouteHttpParam();
        }
    };

    public static String getClientIp() {
        return httpBeanThreadLocal.get().getClientIp();
    }

    public static String getPath() {
        return httpBeanThreadLocal.get().getPath();
    }

    public static HttpHeaders getHeaders() {
        return httpBeanThreadLocal.get().getHttpHeaders();
    }

    public static Map<String, String> getHeaderMap() {
        return httpBeanThreadLocal.get().getHeaderMap();
    }

    /**
     * A non-empty directly set map wins outright and is returned as the live stored map; captured
     * headers are used only otherwise. Each header with a non-empty name and at least one value
     * becomes one entry, e.g. route-user: [a, b] gives "a,b"; with nothing captured the immutable
     * empty map is returned.
     */
    public static Map<String, String> getRouteHeaders() {
        // 若存在Map对象保存的数据，则直接返回
        final Map<String, String> headerMap = getHeaderMap();
        if (!CollectionUtils.isEmpty(headerMap)) {
            return headerMap;
        }
        final HttpHeaders headers = getHeaders();
        if (headers == null || headers.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        // 将不为空的请求头以kv的形式保存到新的Map中
        final Map<String, String> routeHeaderMap = new HashMap<>();
        headers.forEach((key, value) -> {
            if (StringUtils.isNotEmpty(key)) {
                if (!CollectionUtils.isEmpty(value)) {
                    routeHeaderMap.put(key, StringUtils.join(value, SEPARATOR));
                }
            }
        });
        return routeHeaderMap;
    }

    public static void remove() {
        httpBeanThreadLocal.remove();
    }

    public static void setClientIp(String clientIp) {
        httpBeanThreadLocal.get().setClientIp(clientIp);
    }

    public static void setPath(String path) {
        httpBeanThreadLocal.get().setPath(path);
    }

    public static void setHeaders(HttpHeaders headers) {
        // Null or empty headers are ignored, leaving what was stored before, which is initially an
        // empty HttpHeaders.
        if (headers != null && !headers.isEmpty()) {
            httpBeanThreadLocal.get().setHttpHeaders(headers);
        }
    }

    /**
     * 外部代码可以直接设置该值，不受服务治理配置的限制
     */
    public static void setHeaderMap(Map<String, String> headerMap) {
        // Merges into the stored map rather than replacing it: entries with an empty key or value
        // are skipped and repeated keys are overwritten.
        if (headerMap != null && !headerMap.isEmpty()) {
            ServiceRouteHttpParam httpParam = httpBeanThreadLocal.get();
            if (httpParam.getHeaderMap() == null) {
                httpParam.setHeaderMap(new HashMap<>());
            }
            Map<String, String> routeHeaderMap = httpParam.getHeaderMap();
            headerMap.forEach((k, v) -> {
                if (StringUtils.isNotEmpty(k) && StringUtils.isNotEmpty(v)) {
                    routeHeaderMap.put(k, v);
                }
            });
        }
    }
}
