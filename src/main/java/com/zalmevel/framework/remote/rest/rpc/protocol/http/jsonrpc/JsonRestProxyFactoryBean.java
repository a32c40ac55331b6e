/*
 * Client-side JSON-RPC proxy built as a Spring FactoryBean. afterPropertiesSet must run after the
 * service URL, service interface, RestTemplate and headers are set. It builds a JsonRpcRestClient
 * and a proxy whose calls come back to invoke. invoke turns each interface call into a JSON-RPC
 * call that has the method's name and its generic return type.
 */
package com.zalmevel.framework.remote.rest.rpc.protocol.http.jsonrpc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.googlecode.jsonrpc4j.ReflectionUtil;
import com.googlecode.jsonrpc4j.spring.rest.JsonRpcRestClient;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.remoting.support.UrlBasedRemoteAccessor;
import org.springframework.web.client.RestTemplate;

/**
 * json-rpc 客户端代理: 接口方法调用经给定的{@link RestTemplate}以 JSON-RPC 2.0 请求发往 serviceUrl
 */
public class JsonRestProxyFactoryBean<T> extends UrlBasedRemoteAccessor implements MethodInterceptor, FactoryBean<T> {

    private T proxyObject;

    private RestTemplate restTemplate;

    /**
     * The map is handed to the client at construction, so it must be set before
     * afterPropertiesSet. Replacing it afterwards does not affect the client already built.
     */
    private Map<String, String> extraHttpHeaders = new HashMap<>();

    private JsonRpcRestClient jsonRpcRestClient;

    @Override
    @SuppressWarnings("unchecked")
    public void afterPropertiesSet() {
        // The superclass check validates the service URL and interface before they are used below.
        super.afterPropertiesSet();
        try {
            // A new ObjectMapper is created here, so any ObjectMapper configuration elsewhere in
            // the application does not apply.
            jsonRpcRestClient = new JsonRpcRestClient(new URL(getServiceUrl()), new ObjectMapper(), restTemplate, extraHttpHeaders);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Invalid json rpc service url[" + getServiceUrl() + "]", ex);
        }
        // This proxy's interceptor is this object, so every interface call is routed to invoke.
        proxyObject = (T) ProxyFactory.getProxy(getServiceInterface(), this);
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        if (method.getDeclaringClass() == Object.class && "toString".equals(method.getName())) {
            return "JsonRestProxy[" + getServiceInterface().getName() + "@" + getServiceUrl() + "]";
        }
        // jsonrpc4j converts the argument array into the JSON-RPC params form that fits the
        // method.
        Object arguments = ReflectionUtil.parseArguments(method, invocation.getArguments());
        // 请求头已在构造客户端时给出, 每次调用都会带上
        return jsonRpcRestClient.invoke(method.getName(), arguments, method.getGenericReturnType());
    }

    @Override
    public T getObject() {
        return proxyObject;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<T> getObjectType() {
        return (Class<T>) getServiceInterface();
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public void setExtraHttpHeaders(Map<String, String> extraHttpHeaders) {
        this.extraHttpHeaders = extraHttpHeaders;
    }
}
