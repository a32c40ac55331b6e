/*
 * Process-wide registry of two static maps keyed by error-code name: one gives the code, the other
 * the context text. Entries with a null or empty name or value are ignored. A repeated name
 * overwrites the earlier entry, and clearSchema empties both maps.
 */
package com.zalmevel.common.base.errorcode.utils;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CustomErrorCodeSchema {

    private static final Map<String, String> CODE_AND_NAME_SCHEMA = Maps.newHashMap();

    private static final Map<String, String> NAME_AND_CONTEXT_SCHEMA = Maps.newHashMap();

    public static void clearSchema() {
        CODE_AND_NAME_SCHEMA.clear();
        NAME_AND_CONTEXT_SCHEMA.clear();
    }


    public static void putCodeAndNameSchema(String name, String code) {
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(code)) {
            return;
        }
        CODE_AND_NAME_SCHEMA.put(name, code);
    }

    public static void putCodeAndContextSchema(String name, String context) {
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(context)) {
            return;
        }
        NAME_AND_CONTEXT_SCHEMA.put(name, context);
    }

    /**
     * Returns null for an unknown name, which PropertiesUtil turns into a fallback.
     */
    public static String getErrorCodeByName(String name) {
        return CODE_AND_NAME_SCHEMA.get(name);
    }

    public static String getErrorContextByName(String name) {
        return NAME_AND_CONTEXT_SCHEMA.get(name);
    }
}
