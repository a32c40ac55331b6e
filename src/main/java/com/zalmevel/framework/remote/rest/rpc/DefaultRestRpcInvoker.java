/*
 * Calls a service method through a proxy that the injected Protocol builds from the URL, context,
 * headers and rpcService name. The five overloads differ only in how the service type and method
 * are named. String type names are loaded as classes, and a method name with a type list is
 * resolved to a Method, before every path reaches invokeMethod. A proxy is requested from the
 * protocol on every call. Any failure during the reflective call surfaces as a RemoteException.
 */
package com.zalmevel.framework.remote.rest.rpc;

import cn.hutool.core.util.ClassUtil;

import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.rest.RestContext;
import com.zalmevel.framework.remote.rest.rpc.protocol.Protocol;
import com.zalmevel.framework.remote.utils.ReflectUtils;

import java.lang.reflect.Method;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.util.ReflectionUtils;

public class DefaultRestRpcInvoker implements RestRpcInvoker {
    private static final Logger log = LoggerFactory.getLogger(DefaultRestRpcInvoker.class);
    public static final String BEAN_NAME = "defaultRestRpcInvoker";

    /**
     * Field-injected, so invoke must only run after the container has set it; an instance created
     * with new leaves it null.
     */
    @Autowired
    private Protocol protocol;

    public DefaultRestRpcInvoker() {
    }

    @Override
    public <T> Object invoke(URL url, RestContext restContext, HttpHeaders httpHeaders, final Class<T> serviceType, String methodName, String[] parameterTypes, Object[] arguments, String rpcService) {
        final T proxy = protocol.createProxyFactory(serviceType, url, restContext, httpHeaders, rpcService);
        Method method = null;
        try {
            // Searches the proxy's runtime class using parameter type names; a name that cannot be
            // loaded is rethrown as a RemoteException.
            method = ReflectUtils.findMethod(proxy.getClass(), methodName, parameterTypes);
        } catch (ClassNotFoundException e) {
            throw new RemoteException(e);
        }

        return invokeMethod(proxy, method, arguments);
    }

    @Override
    public <T> Object invoke(URL url, RestContext restContext, HttpHeaders httpHeaders, final Class<T> serviceType, Method method, Object[] arguments, String rpcService) {
        final T proxy = protocol.createProxyFactory(serviceType, url, restContext, httpHeaders, rpcService);

        return invokeMethod(proxy, method, arguments);
    }

    @Override
    public Object invoke(URL url, RestContext restContext, HttpHeaders httpHeaders, String serviceType, Method method, Object[] arguments, String rpcService) {
        // Loads the named class with hutool's ClassUtil, then delegates to the overload that takes
        // a Class.
        return invoke(url, restContext, httpHeaders, ClassUtil.loadClass(serviceType), method, arguments,rpcService);
    }

    @Override
    public Object invoke(URL url, RestContext restContext, HttpHeaders httpHeaders, String serviceType, String methodName, String[] parameterTypes, Object[] arguments, String rpcService) {
        // Same class loading as above, then delegates to the name-and-type-names overload.
        return invoke(url, restContext, httpHeaders, ClassUtil.loadClass(serviceType),  methodName, parameterTypes, arguments,rpcService);
    }

    @Override
    public Object invoke(URL url, RestContext restContext, HttpHeaders httpHeaders, String serviceType, String methodName, Class<?>[] parameterTypes, Object[] arguments, String rpcService) {
        // Unlike the String[] overload, the Method comes from the service type's declared methods
        // rather than from the proxy class, and is then invoked on the proxy.
        Class<?> cls = ClassUtil.loadClass(serviceType);
        Method method = ClassUtil.getDeclaredMethod(cls, methodName, parameterTypes);
        return invoke(url, restContext, httpHeaders, cls, method, arguments, rpcService);
    }

    /**
     * Invoke the method on the proxy, wrapping failures in a RemoteException.
     */
    private <T> Object invokeMethod(T proxy, Method method, Object[] arguments) {
        Object result=null;
        try {
            // Spring's ReflectionUtils unwraps the target's exception and rethrows runtime
            // exceptions as they are, so a RemoteException raised inside the proxy reaches the
            // first catch.
            result= ReflectionUtils.invokeMethod(method, proxy, arguments);
        } catch (RemoteException ret) {
            // Rewraps it while keeping the original error code and message, so callers still see
            // the remote code.
            throw new RemoteException(ret.getErrorCode(),ret.getMessage(),ret);
        } catch (Throwable ex) {
            // Any other throwable is wrapped with only its cause.
            throw new RemoteException(ex);
        }
        return result;
    }

}
