/*
 * Holds one arbitrary object per thread in a TransmittableThreadLocal, so child threads inherit it
 * and, through the library's task wrappers, pooled tasks receive it; callers set, read and remove
 * it.
 */
package com.zalmevel.common.base.inherit;

import com.alibaba.ttl.TransmittableThreadLocal;

/**
 * e10数据容器
 */
public class E10ThreadLocalContainer {

    /**
     * 数据容器
     */
    private static TransmittableThreadLocal<Object> contextObject = new TransmittableThreadLocal<>();

    /**
     * set 值
     * @param context
     */
    public static void setObject(Object context) {
        contextObject.set(context);
    }

    /**
     * 获取 值
     * @return
     */
    public static Object getObject() {
        return contextObject.get();
    }

    /**
     * 移除 值
     */
    public static void removeObject() {
        contextObject.remove();
    }

}
