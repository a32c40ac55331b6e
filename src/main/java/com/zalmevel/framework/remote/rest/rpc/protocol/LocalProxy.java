/*
 * Invocation handler that forwards proxied interface calls straight to a bean in the same JVM.
 * equals, hashCode and toString are answered by the proxy itself, based on identity. Every other
 * call is invoked reflectively on the bean, and the bean's own exception is rethrown.
 */
package com.zalmevel.framework.remote.rest.rpc.protocol;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 本地代理: 接口调用直接转给同一JVM中的服务bean, 抛出bean方法自身的异常
 */
public class LocalProxy implements InvocationHandler {

    private final Class<?> type;

    private final Object bean;

    public LocalProxy(LocalProxyFactory factory, Class<?> type, Object bean) {
        this.type = type;
        this.bean = bean;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only equals, hashCode and toString declared on Object are handled here. Any other Object
        // method falls through to the bean.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    // Two proxies are equal only when they are the same instance, even if they
                    // wrap the same bean.
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "LocalProxy[" + type.getName() + "]";
                default:
                    break;
            }
        }
        try {
            return method.invoke(bean, args);
        } catch (InvocationTargetException ex) {
            // Unwrapping the reflection wrapper means callers see the exception type the bean
            // method declared.
            throw ex.getTargetException();
        }
    }
}
