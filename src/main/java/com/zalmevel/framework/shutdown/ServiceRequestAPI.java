/*
 * Keeps a process-wide registry of in-flight service requests and the switches that decide which
 * requests enter it. Filters first call randomUUID for a key. They call add before the call
 * proceeds and remove after it ends, so serviceRequestMap holds only requests still running.
 * update copies enable, include and exclude from a config-center map into static fields.
 * isPathMatch reads those fields on every call, so a change applies to the next request without a
 * restart. All state is static and shared by every caller in the class loader.
 */
package com.zalmevel.framework.shutdown;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PathMatcher;

public class ServiceRequestAPI {
    private static Logger logger = LoggerFactory.getLogger(ServiceRequestAPI.class);

    private static final String _API = "/api";
    private static final String _SAPI = "/sapi";
    private static final String _PAPI = "/papi";
    private static final String COMMA = ",";
    private static final String WEAVER_SERVICE_REQUEST = "weaver.service.request";
    private static final String SEPARATOR = ".";
    private static final String ENABLE = WEAVER_SERVICE_REQUEST + SEPARATOR + "enable";
    private static final String INCLUDE = WEAVER_SERVICE_REQUEST + SEPARATOR + "includes";
    private static final String EXCLUDE = WEAVER_SERVICE_REQUEST + SEPARATOR + "excludes";

    /**
     * These hold the config values as last received. enable and exclude start at their defaults;
     * include starts null, which means no include filter.
     */
    private static String enable = "true";
    private static String include;
    private static String exclude = "/sapi/framework/**";

    private static final String DEFAULT_EXCLUDE = "/sapi/framework/**";

    /**
     * Keyed by the string from randomUUID. Each value records a type ("http" or "dubbo" from the
     * shown filters) and a path.
     */
    private static ConcurrentHashMap<String, ServiceRequestInfo> serviceRequestMap = new ConcurrentHashMap<>();


    static final PathMatcher matcher = new AntPathMatcher();

    /**
     * Each of the three keys is compared separately. A key missing from a non-empty map reads as
     * null, and isUpdate then clears a non-empty local value. So leaving out a key falls back to
     * its default behaviour: a null enable reads as true, and a null exclude reads as
     * DEFAULT_EXCLUDE.
     */
    public static void update(Map<String, String> configCenterDataMap) {
        if (CollectionUtils.isEmpty(configCenterDataMap)) {
            return;
        }
        String configCenterEnable = configCenterDataMap.get(ENABLE);
        if (isUpdate(enable, configCenterEnable)) {
            enable = configCenterEnable;
        }
        String configCenterInclude = configCenterDataMap.get(INCLUDE);
        if (isUpdate(include, configCenterInclude)) {
            include = configCenterInclude;
        }
        String configCenterExclude = configCenterDataMap.get(EXCLUDE);
        if (isUpdate(exclude, configCenterExclude)) {
            exclude = configCenterExclude;
        }
    }

    /**
     * True when the remote value differs from the local one. An empty or null remote value
     * replaces a non-empty local one, and a non-empty remote value replaces anything not equal to
     * it. Example: local "true" with remote null gives true; local null with remote "" gives
     * false.
     */
    private static boolean isUpdate(String localValue, String configCenterValue) {
        if (StringUtils.isEmpty(configCenterValue) && StringUtils.isNotEmpty(localValue)) {
            return true;
        }
        if (StringUtils.isNotEmpty(configCenterValue) && !configCenterValue.equals(localValue)) {
            return true;
        }
        return false;
    }

    /**
     * A plain prefix test on the raw URI. null gives false, and any URI whose text begins with one
     * of the three prefixes passes.
     */
    public static boolean isMatchHttp(String requestURI) {
        return requestURI != null
                && (requestURI.startsWith(_API) || requestURI.startsWith(_SAPI) || requestURI.startsWith(_PAPI));
    }

    public static boolean isAvailable() {
        return isEnable();
    }

    /**
     * 判断请求地址是否匹配
     *
     * @param requestURI
     * @return
     */
    public static boolean isPathMatch(String requestURI) {
        // Checks run in order: if the switch is off, or the URI is outside the three prefixes,
        // this returns false before any pattern is tried.
        boolean isAvailable = isAvailable();
        if (!isAvailable) {
            return false;
        }
        boolean matchHttp = isMatchHttp(requestURI);
        if (!matchHttp) {
            return false;
        }
        Set<String> includes = ServiceRequestAPI.getIncludes();
        // With no include patterns, everything under the prefixes counts as included; otherwise at
        // least one pattern must match.
        boolean isMatch = includes.isEmpty();
        for (String includePath : includes) {
            if (matcher.match(includePath, requestURI)) {
                isMatch = true;
                break;
            }
        }

        // Excludes are checked after includes and override them. Example: with the defaults,
        // "/sapi/framework/health" is rejected and "/api/user/1" is accepted.
        Set<String> excludes = ServiceRequestAPI.getExcludes();
        for (String excludePath : excludes) {
            if (matcher.match(excludePath, requestURI)) {
                isMatch = false;
                break;
            }
        }

        return isMatch;
    }

    public static void add(String key, String type, String path) {
        try {
            // The first entry for a key is kept; a later add with the same key changes nothing.
            if (!serviceRequestMap.containsKey(key)) {
                serviceRequestMap.put(key, new ServiceRequestInfo(type, path));
            }
        } catch (Exception e) {
            logger.error("Add interfaceInfo exception type {} path {}, e {}", type, path, e);
        }
    }


    public static void remove(String key) {
        try {
            if (serviceRequestMap.containsKey(key)) {
                serviceRequestMap.remove(key);
            }
        } catch (Exception e) {
            logger.error("Remove interfaceInfo exception key {}, e {}", key, e);
        }

    }

    /**
     * 生成uuid请求唯一标记
     *
     * @param id
     * @return
     */
    public static String randomUUID(long id) {
        // Prefixes the thread id so a key shows which thread holds the request. For example, id 42
        // gives "42" followed by the 36-character UUID text; uniqueness comes from the random
        // UUID.
        return id + UUID.randomUUID().toString();
    }

    public static ConcurrentHashMap<String, ServiceRequestInfo> getServiceRequestMap() {
        // Returns the live map itself, so callers see entries added and removed after the call and
        // can also modify it.
        return serviceRequestMap;
    }

    public static boolean isEnable() {
        // Empty or null means enabled. Otherwise Boolean.valueOf is true only for "true" in any
        // letter case, so "yes" or "1" disables.
        return StringUtils.isEmpty(enable) ? true : Boolean.valueOf(enable);
    }

    public static Set<String> getIncludes() {
        return toSet(include);
    }

    public static Set<String> getExcludes() {
        // An emptied exclude setting still excludes the default framework path.
        return StringUtils.isEmpty(exclude) ? toSet(DEFAULT_EXCLUDE) : toSet(exclude);
    }

    private static Set<String> toSet(String s) {
        if (StringUtils.isEmpty(s)) {
            return Collections.emptySet();
        }
        // Splits on commas without trimming, so entries must be written with no spaces around the
        // commas; duplicate entries collapse in the set.
        return Arrays.asList(s.split(COMMA)).stream().collect(Collectors.toSet());
    }
}
