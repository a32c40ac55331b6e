package com.zalmevel.framework.remote.rest.rpc.protocol;

import java.lang.reflect.Proxy;

/**
 * Builds JDK dynamic proxies that forward calls to a bean in the same JVM.
 */
public class LocalProxyFactory {
    private final ClassLoader loader;
    private Object bean;

    public LocalProxyFactory(ClassLoader loader) {
        this.loader = loader;
    }

    public LocalProxyFactory() {
        // Uses the context class loader of the thread that constructs the factory.
        this(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Reads the bean at call time, so setTargetBean must come first.
     */
    public Object create(Class<?> api) {
        return create(api, loader, bean);
    }

    /**
     * Create a new proxy implementing the given interface that is handled by a LocalProxy for the given bean.
     *
     * @param api    the interface to implement
     * @param loader the classloader for creating the proxy
     * @param bean   the local target bean
     * @return an object implementing the interface
     */
    public Object create(Class<?> api, ClassLoader loader, Object bean) {
        if (api == null) {
            throw new NullPointerException("api must not be null for LocalProxyFactory.create()");
        }
        // Proxy.newProxyInstance throws IllegalArgumentException when api is not an interface.
        return Proxy.newProxyInstance(loader, new Class[]{api}, new LocalProxy(this, api, bean));
    }

    public void setTargetBean(Object bean) {
        this.bean = bean;
    }
}
