/*
 * Tells whether a class can be found on the classpath, without initializing it.
 */
package com.zalmevel.framework.configcenter.sdk.inner.util;

/**
 * 类工具
 */
public class ClassUtil {

    /**
     * 类是否在classpath中
     */
    public static Boolean classIsExist(String className) {
        try {
            // Passing false skips static initializers. LinkageError also covers a class that is
            // present but cannot be linked, such as one whose dependency is absent.
            Class.forName(className, false, ClassUtil.class.getClassLoader());
            return Boolean.TRUE;
        } catch (ClassNotFoundException | LinkageError e) {
            return Boolean.FALSE;
        }
    }
}
