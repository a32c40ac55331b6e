/*
 * Contract for calling a remote service method over REST, given a target URL, a RestContext,
 * headers and an rpcService name, and returning the call's result as a plain Object. The five
 * overloads differ only in how the service type and the method are identified.
 */
package com.zalmevel.framework.remote.rest.rpc;

import com.zalmevel.framework.remote.rest.RestContext;

import java.lang.reflect.Method;
import java.net.URL;

import org.springframework.http.HttpHeaders;

/**
 * Performing Rest RPC Method Calls
 **/
public interface RestRpcInvoker {


    <T> Object invoke(URL url, RestContext restContext, HttpHeaders httpHeaders,
                      final Class<T> serviceType, String methodName, String[] parameterTypes, Object[] arguments,String rpcService);

    <T> Object invoke(URL url, RestContext restContext, HttpHeaders httpHeaders,
                      final Class<T> serviceType, Method method, Object[] arguments,String rpcService);

    /**
     * The service type is given as a class name instead of a Class.
     */
    Object invoke(URL url, RestContext restContext, HttpHeaders httpHeaders,
                  String serviceType, Method method, Object[] arguments,String rpcService);

    /**
     * The method is named, with its parameter types given as type-name strings.
     */
    Object invoke(URL url, RestContext restContext, HttpHeaders httpHeaders,
                  String serviceType, String methodName, String[] parameterTypes, Object[] arguments,String rpcService);

    /**
     * The method is named, with its parameter types given as Class objects.
     */
    Object invoke(URL url, RestContext restContext, HttpHeaders httpHeaders,
                  String serviceType, String methodName, Class<?>[] parameterTypes, Object[] arguments,String rpcService);
}
