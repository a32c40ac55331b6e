/*
 * Finds an implementation of an interface by a naming rule, creates it with its no-argument
 * constructor, and caches the result per type and interface, including failures.
 */
package com.zalmevel.framework.common.abstraction.utils;

import java.util.HashMap;
import java.util.Map;

public final class ClassUtils {
    private static Map<String, Object> cache = new HashMap<>();

    public static <T> T findInstance(String type, Class<T> cls) {
        String key = type + cls.getName();
        // A failed lookup is cached as null, so containsKey makes later calls return null without
        // trying to load the class again.
        if (cache.containsKey(key)) {
            return (T) cache.get(key);
        }

        // For type "demo" and interface a.common.abstraction.x.Foo, the name becomes
        // a.x.demo.DemoFoo. An empty type throws inside the try and ends as a cached null.
        String handlerClassName = null;
        try {
            // 实现类名: 去掉".common.abstraction"的包名 + "." + type + "." + 首字母大写的type + 接口简单类名
            handlerClassName = cls.getPackage().getName().replace(".common.abstraction",
                "") + "." + type + "." + type.substring(0, 1).toUpperCase() + type.substring(1) + cls.getSimpleName();
            T t = (T) Class.forName(handlerClassName).newInstance();
            cache.put(key, t);
            return t;
        } catch (Exception e) {
            cache.put(key, null);
            return null;
        }
    }

}
