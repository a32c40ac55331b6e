/*
 * Holds the service-route settings received from the config center in static fields and hands them
 * out as parsed values. init, or the separate set* methods, takes the flat property map. Scalar
 * flags and comma lists are replaced through isUpdate. Each family of bracketed keys is picked out
 * by prefix in buildMap and merged into its own local map by updateLocal, which also drops keys
 * that are no longer present. Readers call the get* methods, which turn null flags into false,
 * comma strings into sets, and rule maps into fresh copies keyed by the bracket content.
 */
package com.zalmevel.framework.servicegovernance.route;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 客户端
 *
 */
public class ServiceRouteClient {

    private static Logger logger = LoggerFactory.getLogger(ServiceRouteClient.class);
    private static final String COMMA = ",";

    /**
     * Raw string values as last received. Null means the value was never set or was removed from
     * the config center, and every boolean getter reads null as false.
     */
    private static String enable = null;
    private static String log = null;
    private static String httpEnable = null;
    private static String mqEnable = null;
    private static String mqLog = null;
    private static String normalIncludeRule = null;
    private static String normalExcludeRule = null;
    /**
     * Each map holds full property names with a bracketed suffix, mapped to raw values.
     * updateLocal changes them in place under their own monitor, while the setters at the end
     * replace the reference outright.
     */
    private volatile static Map<String, String> localNormalExclusionRuleMap = new HashMap<>();
    private volatile static Map<String, String> localGrayRuleMap = new HashMap<>();
    private volatile static Map<String, String> localGrayHttpHeaderMap = new HashMap<>();
    private volatile static Map<String, String> localMqGrayRuleMap = new HashMap<>();

    public static boolean getEnable() {
        // Boolean.valueOf ignores case and gives false for anything but "true", so "TRUE" enables
        // the flag and "yes" or "1" do not.
        return enable == null ? false : Boolean.valueOf(enable);
    }
    public static boolean getLog() {
        return log == null ? false : Boolean.valueOf(log);
    }

    public static boolean getHttpEnable() {
        return httpEnable == null ? false : Boolean.valueOf(httpEnable);
    }

    public static boolean getMqEnable() {
        return mqEnable == null ? false : Boolean.valueOf(mqEnable);
    }

    public static boolean getMqLog() {
        return mqLog == null ? false : Boolean.valueOf(mqLog);
    }

    public static Set<String> getNormalIncludeRule() {
        return toSet(normalIncludeRule);
    }

    public static Set<String> getNormalExcludeRule() {
        return toSet(normalExcludeRule);
    }

    /**
     * Prints the raw state, including maps with their full keys and any entries emptied to "", so
     * it shows values before the getters filter them.
     */
    public static String print() {
        StringBuilder out = new StringBuilder("ServiceRouteProperties(");
        out.append("enable="+enable);
        out.append(",log="+log);
        out.append(",httpEnable="+httpEnable);
        out.append(",mqEnable="+mqEnable);
        out.append(",mqLog="+mqLog);
        out.append(",normalIncludeRule="+normalIncludeRule);
        out.append(",normalExcludeRule="+normalExcludeRule);
        out.append(",localNormalExclusionRuleMap="+localNormalExclusionRuleMap);
        out.append(",localGrayRuleMap="+localGrayRuleMap);
        out.append(",localGrayHttpHeaderMap="+localGrayHttpHeaderMap);
        out.append(",localMqGrayRuleMap="+localMqGrayRuleMap);
        out.append(")");
        return out.toString();
    }

    public static Set<String> toSet(String s) {
        // Null and "" both yield an immutable empty set, so callers must not add to the result.
        if (StringUtils.isEmpty(s)) {
            return Collections.emptySet();
        }
        // Items are not trimmed and duplicates collapse: "a,b,a" gives {a, b}, "a, b" gives {"a",
        // " b"}, and "a,," gives {a} because String.split drops trailing empty strings.
        return Arrays.asList(s.split(COMMA)).stream().collect(Collectors.toSet());
    }

    public static Map<String, String> getLocalNormalExclusionRuleMap() {
        return convertStringMap(localNormalExclusionRuleMap);
    }

    public static Map<String, Set<String>> getLocalGrayRuleMap() {
        return convertMap(localGrayRuleMap);
    }

    private static Map<String,String> convertStringMap(Map<String,String> srcMap){
        Map<String,String> map = new LinkedHashMap<>();
        if (!CollectionUtils.isEmpty(srcMap)) {
            // Takes the same monitor as updateLocal, so a copy never sees a merge that is only
            // half done.
            synchronized (srcMap) {
                srcMap.forEach((k,v) -> {
                    // Entries that updateLocal emptied to "" are skipped, so a rule cleared in the
                    // config center disappears from the getter's result while its key stays in the
                    // local map.
                    if (StringUtils.isNotEmpty(v)) {
                        map.put(convertKey(k), v);
                    }
                });
            }
        }

        return map;
    }

    private static Map<String,Set<String>> convertMap(Map<String,String> srcMap){
        Map<String,Set<String>> map = new LinkedHashMap<>();
        if (!CollectionUtils.isEmpty(srcMap)) {
            synchronized (srcMap) {
                srcMap.forEach((k,v) -> {
                    if (StringUtils.isNotEmpty(v)) {
                        // The value is split with toSet, so "a,b" under a key ending in "[svc]"
                        // becomes svc -> {a, b}.
                        map.put(convertKey(k), toSet(v));
                    }
                });
            }
        }

        return map;
    }

    private static String convertKey(String key) {
        // Returns the text between the first '[' and the first ']'; "x.rules[orderService]" gives
        // "orderService". The key must have a ']' after its '[', or substring throws.
        return key.substring((key.indexOf("[")+1), key.indexOf("]"));
    }

    /**
     * Keyed by the bracketed header name, like the other rule getters.
     */
    public static Map<String, String> getLocalGrayHttpHeaderMap() {
        return convertStringMap(localGrayHttpHeaderMap);
    }

    public static Map<String, Set<String>> getLocalMqGrayRuleMap() {
        return convertMap(localMqGrayRuleMap);
    }

    /**
     * Treats the map as the full property set, not a delta: an absent scalar key clears its field
     * and an absent bracketed key is pruned from its local map.
     */
    public static void init(Map<String, String> configCenterDataMap) {
        setCommon(configCenterDataMap);
        setNormalRule(configCenterDataMap);
        setGrayRule(configCenterDataMap);
        setMqGrayRule(configCenterDataMap);
    }

    public static void setCommon(Map<String, String> configCenterDataMap) {
        if (!CollectionUtils.isEmpty(configCenterDataMap)) {
            String configCenterEnable = configCenterDataMap.get(ServiceRouteConstant.ENABLE);
            // An absent key arrives as null and clears an existing value. If enable is "true" and
            // the map has no enable key, enable becomes null and getEnable returns false.
            if (isUpdate(enable, configCenterEnable)) {
                enable = configCenterEnable;
            }

            String configCenterLog = configCenterDataMap.get(ServiceRouteConstant.LOG);
            if (isUpdate(log, configCenterLog)) {
                log = configCenterLog;
            }

            String configCenterHttpEnable = configCenterDataMap.get(ServiceRouteConstant.HTTP_ENABLE);
            if (isUpdate(httpEnable, configCenterHttpEnable)) {
                httpEnable = configCenterHttpEnable;
            }

            String configCenterMqEnable = configCenterDataMap.get(ServiceRouteConstant.MQ_ENABLE);
            if (isUpdate(mqEnable, configCenterMqEnable)) {
                mqEnable = configCenterMqEnable;
            }

            String configCenterMqLog = configCenterDataMap.get(ServiceRouteConstant.MQ_LOG);
            if (isUpdate(mqLog, configCenterMqLog)) {
                mqLog = configCenterMqLog;
            }
        }
    }

    private static boolean isUpdate(String localValue, String configCenterValue) {
        // An empty incoming value over a non-empty local one counts as removal, so the field takes
        // the null or "" that was received.
        if (StringUtils.isEmpty(configCenterValue) && StringUtils.isNotEmpty(localValue)) {
            return true;
        }

        // A non-empty value that differs from the local one replaces it. Equal values, and empty
        // over empty, leave the field untouched.
        if (StringUtils.isNotEmpty(configCenterValue) && !configCenterValue.equals(localValue)) {
            return true;
        }

        return false;
    }

    public static void setNormalRule(Map<String, String> configCenterDataMap) {
        if (!CollectionUtils.isEmpty(configCenterDataMap)) {
            String configCenterInclusion = configCenterDataMap.get(ServiceRouteConstant.NORMAL_INCLUSION_RULES);
            if (isUpdate(normalIncludeRule, configCenterInclusion)) {
                normalIncludeRule = configCenterInclusion;
            }

            String configCenterExclusion = configCenterDataMap.get(ServiceRouteConstant.NORMAL_EXCLUSION_RULES);
            if (isUpdate(normalExcludeRule, configCenterExclusion)) {
                normalExcludeRule = configCenterExclusion;
            }

            // Runs only for a non-empty map. The gray setters, by contrast, call updateLocal even
            // when the map is empty.
            setNormalExclusionRuleMap(configCenterDataMap);
        }
    }

    public static void setNormalExclusionRuleMap(Map<String, String> configCenterDataMap) {
        updateLocal(buildNormalExclusionRuleMap(configCenterDataMap), localNormalExclusionRuleMap);
    }

    public static void setGrayRule(Map<String, String> configCenterDataMap) {
        // If this is called directly with a null or empty map, buildMap returns an empty map and
        // updateLocal then removes every local gray rule key. The same holds for the header and MQ
        // setters.
        updateLocal(buildGrayRuleMap(configCenterDataMap), localGrayRuleMap);
        setGrayHttpHeader(configCenterDataMap);
    }

    public static void setGrayHttpHeader(Map<String, String> configCenterDataMap) {
        updateLocal(buildGrayHttpHeaderMap(configCenterDataMap), localGrayHttpHeaderMap);
    }

    public static void setMqGrayRule(Map<String, String> configCenterDataMap) {
        updateLocal(buildMqGrayRuleMap(configCenterDataMap), localMqGrayRuleMap);
    }

    private static void updateLocal(Map<String, String> configCenterMap, Map<String, String> localMap) {
        // The merge and the prune both run under the map's monitor, which is also the one the
        // getters' copies take.
        synchronized (localMap) {
        configCenterMap.forEach((k, v) -> {
            if (!localMap.containsKey(k)) {
                localMap.put(k, v);
            } else {
                String oldValue = localMap.get(k);
                // A blank value over a non-blank one is stored as "" rather than removed, so the
                // key stays and the getters skip it. Blank over blank is left unchanged.
                if (StringUtils.isBlank(v)) {
                    if (StringUtils.isNotBlank(oldValue)) {
                        localMap.put(k, "");
                    }
                } else if (!v.equals(oldValue)) {
                    localMap.put(k, v);
                }
            }
        });

        //删除配置中心已不存在的key
        refreshLocal(buildRemoveKeys(configCenterMap.keySet(), localMap.keySet()), localMap);
        }
    }

    private static void refreshLocal(Set<String> removeKeys, Map<String, String> localMap) {
        try {
            // buildRemoveKeys returns a new set, so removing from localMap here does not disturb
            // any iteration over localMap's own key set.
            removeKeys.forEach((key) -> localMap.remove(key));
        } catch (Exception e) {
            logger.error("Sync config center exception {}", e);
        }
    }

    /**
     * 找出本地有而配置中心没有的key
     */
    private static Set<String> buildRemoveKeys(Set<String> configCenterKeys, Set<String> localKeys) {
        // Example: config keys {a, b} and local keys {a, b, c} give {c}.
        Set<String> diffServiceKeys = new HashSet<>();
        localKeys.forEach(key -> {
            if (!configCenterKeys.contains(key)) {
                diffServiceKeys.add(key);
            }
        });
        return diffServiceKeys;
    }

    private static Map<String, String> buildNormalExclusionRuleMap(Map<String, String> configCenterDataMap) {
        return buildMap(configCenterDataMap, ServiceRouteConstant.NORMAL_EXCLUSION_RULE_MAP);
    }

    private static Map<String, String> buildGrayRuleMap(Map<String, String> configCenterDataMap) {
        return buildMap(configCenterDataMap, ServiceRouteConstant.GRAY_RULES);
    }

    private static Map<String, String> buildGrayHttpHeaderMap(Map<String, String> configCenterDataMap) {
        return buildMap(configCenterDataMap, ServiceRouteConstant.GRAY_HTTP_HEADERS);
    }

    private static Map<String, String> buildMqGrayRuleMap(Map<String, String> configCenterDataMap) {
        return buildMap(configCenterDataMap, ServiceRouteConstant.MQ_GRAY_RULES);
    }

    private static Map<String, String> buildMap(Map<String, String> configCenterDataMap, String key) {
        Map<String, String> map = new HashMap<>();
        if (!CollectionUtils.isEmpty(configCenterDataMap)) {
            configCenterDataMap.forEach((k, v) -> {
                // A plain prefix match on the full property name, so each bracketed entry such as
                // "<prefix>[svc]" is copied with its raw value, blank or not.
                if(StringUtils.isNotBlank(k) && k.startsWith(key)) {
                    map.put(k, v);
                }
            });
        }

        return map;
    }

    /**
     * These setters write the raw value or the whole map directly and bypass isUpdate and
     * updateLocal. A map passed in becomes the shared map that the getters and merges lock on.
     */
    public static void setEnable(String enable) {
        ServiceRouteClient.enable = enable;
    }
    public static void setLog(String log) {
        ServiceRouteClient.log = log;
    }

    public static void setHttpEnable(String httpEnable) {
        ServiceRouteClient.httpEnable = httpEnable;
    }

    public static void setMqEnable(String mqEnable) {
        ServiceRouteClient.mqEnable = mqEnable;
    }

    public static void setNormalIncludeRule(String normalIncludeRule) {
        ServiceRouteClient.normalIncludeRule = normalIncludeRule;
    }

    public static void setNormalExcludeRule(String normalExcludeRule) {
        ServiceRouteClient.normalExcludeRule = normalExcludeRule;
    }

    public static void setLocalNormalExclusionRuleMap(Map<String, String> localNormalExclusionRuleMap) {
        ServiceRouteClient.localNormalExclusionRuleMap = localNormalExclusionRuleMap;
    }

    public static void setLocalGrayRuleMap(Map<String, String> localGrayRuleMap) {
        ServiceRouteClient.localGrayRuleMap = localGrayRuleMap;
    }

    public static void setLocalGrayHttpHeaderMap(Map<String, String> localGrayHttpHeaderMap) {
        ServiceRouteClient.localGrayHttpHeaderMap = localGrayHttpHeaderMap;
    }

    public static void setLocalMqGrayRuleMap(Map<String, String> localMqGrayRuleMap) {
        ServiceRouteClient.localMqGrayRuleMap = localMqGrayRuleMap;
    }
}
