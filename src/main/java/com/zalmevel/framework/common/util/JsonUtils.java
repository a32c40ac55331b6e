package com.zalmevel.framework.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

/**
 * fastjson helpers; @JSONField annotations on the beans apply.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * A JSON array to a list of the given element type; null text gives null.
     */
    public static <T> List<T> parseList(String text, Class<T> clazz) {
        return JSON.parseArray(text, clazz);
    }

    /**
     * A JSON object to a map from its keys to values of the given type; null text gives null.
     */
    public static <V> Map<String, V> parseMap(String text, Class<V> clazz) {
        return JSON.parseObject(text, new TypeReference<Map<String, V>>(clazz) {
        });
    }
}
