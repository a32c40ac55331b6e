/*
 * Tells whether a request object is already JSON text.
 */
package com.zalmevel.framework.remote.utils;

import com.alibaba.fastjson.JSON;

/**
 * 请求体的JSON判断
 */
public class JsonUtils {

    /**
     * 已是JSON文本的请求体: 内容为 JSON 对象/数组的字符串, 发送时不再序列化
     */
    public static boolean isJsonType(Object request) {
        if (request instanceof String) {
            String text = ((String) request).trim();
            // Surrounding whitespace is ignored. A JSON string such as "abc" or a plain number
            // does not count.
            return JSON.isValidObject(text) || JSON.isValidArray(text);
        }
        return false;
    }
}
