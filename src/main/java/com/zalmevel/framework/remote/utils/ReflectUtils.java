/*
 * Builds hessian-style mangled method names and resolves methods from type-name strings. The
 * mangled name is the method name followed by one underscore-prefixed token per parameter type.
 */
package com.zalmevel.framework.remote.utils;

import com.caucho.services.server.AbstractSkeleton;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ClassUtils;

/**
 * 方法签名工具: 方法名按 hessian 规则拼接参数类型(如 echo_string), 按参数类型名查找方法
 */
public class ReflectUtils {

    /**
     * isFull is passed to hessian's mangleClass, which decides whether a type is written by full
     * name or short name.
     */
    public static String mangleName(Method method, boolean isFull) {
        return mangleName(method.getName(), method.getParameterTypes(), isFull);
    }

    public static String mangleName(String methodName, Class<?>[] parameterTypes, boolean isFull) {
        // A null method name becomes the text "null", and a null type array adds nothing.
        StringBuilder sb = new StringBuilder(String.valueOf(methodName));
        if (null != parameterTypes) {
            for (Class<?> parameterType : parameterTypes) {
                sb.append('_').append(AbstractSkeleton.mangleClass(parameterType, isFull));
            }
        }
        return sb.toString();
    }

    /**
     * 参数类型按类名给出, 无法加载的类型按类名拼接(非全名时取简单类名)
     */
    public static String mangleName(String methodName, String[] parameterTypes, boolean isFull) {
        StringBuilder sb = new StringBuilder(String.valueOf(methodName));
        if (null != parameterTypes) {
            for (String parameterType : parameterTypes) {
                sb.append('_');
                try {
                    // A null class loader lets Spring fall back to its default class loader.
                    sb.append(AbstractSkeleton.mangleClass(ClassUtils.forName(parameterType, null), isFull));
                } catch (ClassNotFoundException | LinkageError ex) {
                    // A leading dot is added so a name without a package still works. For example,
                    // com.a.Foo gives Foo, and Foo alone also gives Foo.
                    sb.append(isFull ? parameterType : StringUtils.substringAfterLast("." + parameterType, "."));
                }
            }
        }
        return sb.toString();
    }

    /**
     * 按方法名与参数类型名(如 java.lang.String、int、java.lang.String[])查找公共方法;
     * 参数类型为 null 时按方法名取第一个同名方法; 找不到时返回 null
     */
    public static Method findMethod(Class<?> clazz, String methodName, String[] parameterTypes) throws ClassNotFoundException {
        // When several overloads share the name, the first one returned by getMethods wins, and
        // that order is not fixed.
        if (null == parameterTypes) {
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals(methodName)) {
                    return method;
                }
            }
            return null;
        }
        Class<?>[] types = new Class<?>[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            // Types are loaded with the target class's loader. A name that cannot be loaded throws
            // ClassNotFoundException instead of returning null.
            types[i] = ClassUtils.forName(parameterTypes[i], clazz.getClassLoader());
        }
        // Only an exact parameter match is found. A compatible supertype does not match.
        return ClassUtils.getMethodIfAvailable(clazz, methodName, types);
    }
}
