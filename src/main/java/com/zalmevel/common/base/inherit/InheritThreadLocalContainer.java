/*
 * Keeps two independent per-thread values, a string and a string-to-object map, each in its own
 * TransmittableThreadLocal with set, get and remove accessors. Removing one leaves the other in
 * place, so both removes are needed to clear the thread.
 */
package com.zalmevel.common.base.inherit;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.Map;

public class InheritThreadLocalContainer {

    // application容器
    private static TransmittableThreadLocal<String> context = new TransmittableThreadLocal<>();


    // application容器
    private static TransmittableThreadLocal<Map<String,Object>> contextMap = new TransmittableThreadLocal<>();

    /**
     * set 值
     * @param context
     */
    public static void set(String context) {
        InheritThreadLocalContainer.context.set(context);
    }

    /**
     * 获取 值
     * @return
     */
    public static String get() {
        return context.get();
    }

    /**
     * 移除 值
     */
    public static void remove() {
        InheritThreadLocalContainer.context.remove();
    }

    /**
     * set 值
     * @param context
     */
    public static void setContextMap(Map<String,Object> context) {
        // The map is stored by reference, and TransmittableThreadLocal's default copy hands the
        // same reference to threads that receive it, so changes made in one thread show up in the
        // other.
        InheritThreadLocalContainer.contextMap.set(context);
    }

    /**
     * 获取 值
     * @return
     */
    public static Map<String,Object> getContextMap() {
        return contextMap.get();
    }

    /**
     * 移除 值
     */
    public static void removeContextMap() {
        InheritThreadLocalContainer.contextMap.remove();
    }

}
