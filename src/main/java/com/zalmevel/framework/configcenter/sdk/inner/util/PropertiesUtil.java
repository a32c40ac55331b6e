/*
 * Reads and rewrites text in key=value form, one entry per "\n"-separated line. getPropertyName
 * and getPropertyValue cut a line at its first "=", and both parseContentToMap overloads and
 * handleContent build on them. Lines that are blank or start with "#" are skipped when parsing and
 * copied as they are when rewriting. handleContent also takes out of the caller's map each key it
 * uses.
 */
package com.zalmevel.framework.configcenter.sdk.inner.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 属性工具类
 */
public class PropertiesUtil {

    /**
     * Returns everything before the first "=", untrimmed. A line without "=" throws, so the
     * parsers reject such a line rather than store it.
     */
    public static String getPropertyName(String propertyInfo) {
        if (!propertyInfo.contains("=")) {
            throw new RuntimeException(propertyInfo + " format error!");
        }
        return propertyInfo.substring(0, propertyInfo.indexOf("="));
    }

    public static String getPropertyValue(String propertyInfo) {
        // With "url=a=b" this gives "a=b". Without "=" indexOf is -1, so the whole line comes
        // back.
        return propertyInfo.substring(propertyInfo.indexOf("=") + 1);
    }

    public static Map<String, String> parseContentToMap(String content, String filterPropertyName) {
        if (StringUtils.isBlank(content)) {
            return new HashMap<>();
        }
        List<String> lines = Arrays.asList(content.split("\n"));
        Map<String, String> resultMap = new HashMap<>(lines.size());
        if (CollectionUtils.isEmpty(lines)) {
            return resultMap;
        }
        for (String line : lines) {
            if (StringUtils.isBlank(line) || StringUtils.startsWith(line, "#")) {
                continue;
            }
            // Without a filter, a repeated key keeps its last value. With a filter, only the first
            // line of that name is stored and the loop stops.
            if (StringUtils.isBlank(filterPropertyName)) {
                resultMap.put(getPropertyName(line), getPropertyValue(line));
            } else {
                if (Objects.equals(filterPropertyName, getPropertyName(line))) {
                    resultMap.put(getPropertyName(line), getPropertyValue(line));
                    break;
                }
            }
        }
        return resultMap;
    }

    public static Map<String, String> parseContentToMap(String content) {
        // There is no blank check here, so content must be non-null.
        List<String> lines = Arrays.asList(content.split("\n"));
        Map<String, String> resultMap = new HashMap<>(lines.size());
        if (CollectionUtils.isEmpty(lines)) {
            return resultMap;
        }
        lines.forEach(line -> {
            if (StringUtils.isBlank(line) || StringUtils.startsWith(line, "#")) {
                return;
            }
            resultMap.put(getPropertyName(line), getPropertyValue(line));
        });
        return resultMap;
    }

    //处理Properties内容
    public static String handleContent(String content, Map<String, String> propertyInfoMap) {
        StringBuilder sbStr = new StringBuilder();
        if (StringUtils.isNotBlank(content)) {
            // Only "\n" splits lines, so a "\r" from CRLF text stays at the end of each value.
            List<String> propertyInfoList = Arrays.asList(content.split("\n"));
            Set<String> changePropertyKeySet = propertyInfoMap.keySet();
            propertyInfoList.stream().forEach(v -> {
                if (!StringUtils.isBlank(v) && !v.startsWith("#") && v.contains("=")) {
                    String propertyName = getPropertyName(v);
                    if (changePropertyKeySet.contains(propertyName)) {
                        String value = getPropertyValue(v);
                        String changeValue = propertyInfoMap.get(propertyName);
                        if (Objects.equals(changeValue, value)) {
                            sbStr.append(v).append("\n");
                        } else {
                            sbStr.append(propertyName).append("=").append(changeValue).append("\n");
                        }
                        // Removing the key means a later line with the same name is copied through
                        // unchanged, and the key is not appended again below.
                        propertyInfoMap.remove(propertyName);
                    } else {
                        sbStr.append(v).append("\n");
                    }
                } else {
                    sbStr.append(v).append("\n");
                }
            });

        }

        // Keys still left were not found in content and are appended here; keys starting with "#"
        // are written only when content is blank. Example: "a=1\nb=2" with {b=3, c=4} gives
        // "a=1\nb=3\nc=4\n".
        if (propertyInfoMap.size() > 0) {
            propertyInfoMap.forEach((k, v) -> {
                if (StringUtils.isNotBlank(content) && k.startsWith("#")) {
                    return;
                }
                sbStr.append(k).append("=").append(v).append("\n");
            });
        }

        return sbStr.toString();

    }

}
