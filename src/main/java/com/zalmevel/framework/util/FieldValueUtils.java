/*
 * Reads and writes fields by name through reflection, either on an instance or on a class's static
 * fields. Each method finds the field with Spring's ReflectionUtils, which also searches
 * superclasses, and makes it accessible before use. The getters put back the field's original
 * accessibility afterwards, while the setters leave it accessible.
 */
package com.zalmevel.framework.util;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

public class FieldValueUtils {

    /**
     * 根据字段名获取字段值
     */
    public static Object findFieldValue(Object obj, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        // findField returns null when neither the class nor any superclass declares the name, so
        // that case becomes a checked NoSuchFieldException.
        Field field = ReflectionUtils.findField(obj.getClass(), fieldName);
        if (field == null) {
            throw new NoSuchFieldException(fieldName);
        }

        boolean access = field.isAccessible();

        if (!access) {
            field.setAccessible(true);
        }
        Object v = field.get(obj);

        // Restores the flag read before the access, so the field's prior accessibility is
        // unchanged.
        field.setAccessible(access);
        return v;
    }

    public static Object findFieldValue(Class objCls, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Field field = ReflectionUtils.findField(objCls, fieldName);
        if (field == null) {
            throw new NoSuchFieldException(fieldName);
        }

        boolean access = field.isAccessible();

        if (!access) {
            field.setAccessible(true);
        }
        // A null target means the field must be static; an instance field would throw
        // NullPointerException here.
        Object v = field.get(null);

        field.setAccessible(access);
        return v;
    }

    /**
     * 根据字段名设置字段值
     */
    public static String setFieldValue(Object obj, String fieldName, Object fieldValue) {

        Field field = ReflectionUtils.findField(obj.getClass(), fieldName);
        boolean access = field.isAccessible();

        if (!access) {
            field.setAccessible(true);
        }
        ReflectionUtils.setField(field, obj, fieldValue);
        // Always returns the fixed text; failures come out as exceptions instead.
        return "success";
    }

    public static String setFieldValue(Class objCls, String fieldName, Object fieldValue) {

        Field field = ReflectionUtils.findField(objCls, fieldName);
        boolean access = field.isAccessible();

        if (!access) {
            field.setAccessible(true);
        }
        // The null target means a static field is written.
        ReflectionUtils.setField(field, null, fieldValue);
        return "success";
    }

}
