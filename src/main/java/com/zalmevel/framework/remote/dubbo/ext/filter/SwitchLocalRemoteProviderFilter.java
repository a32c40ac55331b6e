/*
 * Provider-side filter with the highest possible order that can run a call directly on a Spring
 * bean through reflection instead of invoking down the chain. This happens only when local-remote
 * is enabled in DynamicContextExtEnv, the call uses the injvm protocol, and the converted rpc key
 * is present in RpcMetaDataManage's service-ref map. The map gives a bean name; the bean is
 * fetched from the Spring context and cached. The method is found by name and parameter types and
 * cached under a mangled key, and its return value is wrapped in a completed AsyncRpcResult. Every
 * other call proceeds normally.
 */
package com.zalmevel.framework.remote.dubbo.ext.filter;

import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.dubbo.ext.RpcMetaDataManage;
import com.zalmevel.framework.remote.dubbo.ext.env.DynamicContextExtEnv;
import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.support.RpcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * 本地remote切换
 */
@Activate(group = "provider", order = Integer.MAX_VALUE)
public class SwitchLocalRemoteProviderFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(SwitchLocalRemoteProviderFilter.class);
    /**
     * Maps bean name to bean instance and is shared by all filter instances. Entries are never
     * removed, so Spring is asked for a bean only while its name is absent from the map.
     */
    private static final Map<String, Object> beanMap = new ConcurrentHashMap<>();
    /**
     * Keyed by rpc key plus mangled method name and parameter types, for example
     * "ksave_String_int".
     */
    private static final Map<String, Method> methodCache = new ConcurrentHashMap<>();

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        if (DynamicContextExtEnv.isLocalRemoteEnabled()) {
            String rpcKey = RemoteRpcUtils.convertRpcKey(invocation.getTargetServiceUniqueName());
            // Both conditions are required. A registered key over any protocol other than injvm
            // still goes through the normal invoker.
            if (isLocal(rpcKey) && invoker.getUrl().getProtocol().equals("injvm")) {
                return localHandler(invocation, rpcKey);
            }
        }

        // Reached when local-remote is disabled or when the call does not qualify for local
        // handling.
        return invoker.invoke(invocation);
    }

    private Object getBean(String beanName, String rpcKey) {
        Object bean;
        if (beanMap.containsKey(beanName)) {
            bean = beanMap.get(beanName);
        } else {
            try {
                // Only a missing bean definition is turned into an RpcException that carries the
                // bean name and rpc key. Other Spring errors propagate unchanged.
                bean = RemoteServiceSpringContextHolder.getBean(beanName);
            } catch (NoSuchBeanDefinitionException ex) {
                throw new RpcException("When dubbo local handler, NoSuchBean;BeanName->[" + beanName + "] UniqueName->[" + rpcKey + "]", ex);
            }
            beanMap.put(beanName, bean);
        }
        return bean;
    }

    /**
     * 拦截本地执行
     */
    private AsyncRpcResult localHandler(Invocation invocation, String rpcKey) {
        // Looks up the bean name registered for this rpc key. A null or empty name stops the call
        // with an RpcException.
        String beanName = RpcMetaDataManage.getRpcServiceRefMap().get(rpcKey);
        if (StringUtils.isEmpty(beanName)) {
            throw new RpcException("When dubbo local handler, beanname is empty; UniqueName->[" + rpcKey + "]");
        }
        Object bean = getBean(beanName, rpcKey);
        Method method = getMethod(rpcKey, beanName, bean, invocation);
        Object result;
        try {
            // Any exception from the reflective call, including one thrown by the target method,
            // is logged and rethrown as an RpcException that carries its message.
            result = ReflectionUtils.invokeMethod(Objects.requireNonNull(method), bean, invocation.getArguments());
        } catch (Exception ex) {
            log.error("When dubbo local handler,Run failed; Class->[{}],Method->[{}],Arguments->[{}]",
                    bean.getClass(),method.getName(), invocation.getArguments(), ex);
            throw new RpcException("When dubbo local handler,execute failed;class[" + bean.getClass()
                    + "],method[" + method.getName() + "],errMsg==>[" + ex.getMessage() + "]", ex);
        }
        // Wraps the return value as a completed result with no exception. A void method gives a
        // null value.
        return AsyncRpcResult.newDefaultAsyncResult(result, null, invocation);
    }

    /**
     * 是否需要本地执行
     */
    private boolean isLocal(String rpcKey) {
        if (RpcMetaDataManage.getRpcServiceRefMap().containsKey(rpcKey)) {
            return true;
        }
        return false;
    }

    /**
     * 获取方法 并 缓存
     */
    private Method getMethod(String rpcKey, String beanName, Object bean, Invocation invocation) {
        // findMethod also searches superclasses. The lookup runs on every call before the cache is
        // checked, so the cache only decides which Method instance is returned.
        Method method = ReflectionUtils.findMethod(bean.getClass(), invocation.getMethodName(), RpcUtils.getParameterTypes(invocation));
        if (null == method) {
            log.error("When dubbo local handler, NoSuch method; BeanName->[{}],Class->[{}],MethodName->[{}],ParameterTypes->[{}],UniqueName->[{}]",
                    beanName, bean.getClass(), invocation.getMethodName(), invocation.getParameterTypes(), rpcKey);
            throw new RpcException("When dubbo local handler, NoSuch method; BeanName->[" + beanName + "] UniqueName->[" + rpcKey + "]");
        }
        // Example: rpc key "k" with save(java.lang.String, int) yields the cache key
        // "ksave_String_int".
        String cacheKey = rpcKey + this.mangleName(method.getName(), invocation.getParameterTypes());
        if (methodCache.containsKey(cacheKey)) {
            return methodCache.get(cacheKey);
        }
        methodCache.put(cacheKey, method);
        return method;
    }


    /**
     * Strips the package, so "java.lang.String" becomes "String". A name with no dot, or with its
     * last dot at index 0, is returned unchanged.
     */
    private String mangleClass(String name) {
        int p = name.lastIndexOf('.');
        if (p > 0) {
            name = name.substring(p + 1);
        }
        return name;
    }

    /**
     * Joins the method name and the simple name of each parameter type with underscores. With no
     * parameters, the result is just the method name.
     */
    public String mangleName(String methodName, Class<?>[] parameterType) {
        StringBuffer sb = new StringBuffer();
        sb.append(methodName);

        for(int i = 0; i < parameterType.length; ++i) {
            sb.append('_').append(this.mangleClass(parameterType[i].getName()));
        }

        return sb.toString();
    }
}
