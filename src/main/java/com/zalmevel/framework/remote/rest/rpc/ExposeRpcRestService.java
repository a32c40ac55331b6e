/*
 * Serves an incoming REST RPC request on the provider side. It finds the local Spring bean
 * registered for a service name, group and version, resolves the named method on the bean's
 * underlying class, and calls it reflectively. doInvoke runs these steps in order: validate, look
 * up the bean name, fetch or cache the bean, convert the arguments, invoke. Each stage maps its
 * failures to a RemoteException with its own SystemStatus code. Resolved beans are kept in a
 * static map shared by all instances.
 */
package com.zalmevel.framework.remote.rest.rpc;

import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;
import com.zalmevel.framework.remote.entity.RestRpcParams;
import org.apache.dubbo.common.utils.PojoUtils;
import com.zalmevel.framework.remote.utils.ReflectUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.common.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.cloud.util.ProxyUtils;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

@Deprecated
public class ExposeRpcRestService {
    private static final Logger log = LoggerFactory.getLogger(ExposeRpcRestService.class);

    public static final String BEAN_NAME = "exposeRpcRestService";

    /**
     * Cache the bean corresponding to the service name
     */
    private static final Map<String, Object> BEAN_CACHE = new ConcurrentHashMap<>();



    public Object doInvoke(RestRpcParams restRpcParams) throws RemoteException {
        try {
            // Assert.notNull throws IllegalArgumentException, which is reported as
            // RPC_REST_PARAMS_NO_NULL with the assertion text appended.
            checkParams(restRpcParams);
        } catch (IllegalArgumentException ex) {
            throw new RemoteException(
                    SystemStatus.RPC_REST_PARAMS_NO_NULL.code(),
                    "Parameter verification failed.->" + ex.getMessage(), ex);
        }
        final String beanName = RemoteRpcUtils.getRpcProviderOfBean(restRpcParams.getServiceName(),
                restRpcParams.getGroup(),
                restRpcParams.getVersion());
        // A null or empty name means no provider bean is registered for this service, group and
        // version.
        if (StringUtils.isEmpty(beanName)) {
            final String errMsg = String.format("BeanName not find.interface[%s] | group[%s] | version[%s]",
                    restRpcParams.getServiceName(),
                    restRpcParams.getGroup(),
                    restRpcParams.getVersion());
            throw new RemoteException(SystemStatus.REST_SERVER_NO_PROVIDER.code(),
                    errMsg);
        }
        // resolve the bean and convert the parameters
        final Object result;
        try {
            Object bean = null;
            // The cache key is built from service, group and version rather than from the bean
            // name; this class only adds entries and never removes them.
            String rpcKey = RemoteRpcUtils.buildRpcKey(restRpcParams.getServiceName(), restRpcParams.getGroup(), restRpcParams.getVersion());
            if (BEAN_CACHE.containsKey(rpcKey)) {
                bean = BEAN_CACHE.get(rpcKey);
            } else {
                bean = RemoteServiceSpringContextHolder.getBean(beanName);
                BEAN_CACHE.put(rpcKey, bean);
            }
            // The bean is stored on the params because convertRestRpcParams reads it from there.
            restRpcParams.setBean(bean);
            convertRestRpcParams(restRpcParams);
        } catch (ClassNotFoundException | NoSuchMethodException ex) {
            // Reached when findMethod cannot load a parameter type name or find a matching method.
            throw new RemoteException(
                    SystemStatus.REST_RPC_SERVER_PARSE_PARAMS.code(),
                    "Parameter doesn't exist.->" + ex.getMessage(),
                    ex);
        } catch (Exception ex) {
            // Covers any other failure while fetching the bean or converting arguments, under the
            // same status code.
            throw new RemoteException(
                    SystemStatus.REST_RPC_SERVER_PARSE_PARAMS.code(),
                    "Parameter parsing failed.->" + ex.getMessage(),
                    ex);
        }


        try {
            // requireNonNull turns a missing method into an exception that, like any error thrown
            // by the target, is reported as RPC_REST_INVOKE_FAIL.
            result = ReflectionUtils.invokeMethod(Objects.requireNonNull(restRpcParams.getMethod()), restRpcParams.getBean(), restRpcParams.getArguments());
        } catch (Throwable ex) {
            throw new RemoteException(
                    SystemStatus.RPC_REST_INVOKE_FAIL.code(),
                    "Do invoke failed.->" + ex.getMessage(),
                    ex);

        }

        return result;
    }

    /**
     * Resolve the target method and its arguments on the RestRpcParams object
     */
    private void convertRestRpcParams(RestRpcParams restRpcParams) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> originCl = null;
        // Check whether it is a JDK dynamic proxy interface
        if (AopUtils.isJdkDynamicProxy(restRpcParams.getBean())) {
            // For a JDK dynamic proxy, the method is searched on the first user interface the
            // proxy implements.
            originCl = AopProxyUtils.proxiedUserInterfaces(restRpcParams.getBean())[0];
        } else {
            // Check whether it is a CGLibProxy
            if (AopUtils.isCglibProxy(restRpcParams.getBean())) {
                // A CGLIB proxy subclasses the target, so its superclass is the user class to
                // search.
                originCl = restRpcParams.getBean().getClass().getSuperclass();
            } else if (AopUtils.isAopProxy(restRpcParams.getBean())) {
                originCl = (Class<?>) ProxyUtils.getTargetObject(restRpcParams.getBean());
            } else {
                // For a plain bean, AopUtils.getTargetClass gives the bean's own class.
                originCl = AopUtils.getTargetClass(restRpcParams.getBean());
            }

        }

        // The method is matched by name and by the rest parameter type names.
        Method method = ReflectUtils.findMethod(originCl, restRpcParams.getMethodName(), restRpcParams.getRestParameterTypes());
        // Without parameter types, any arguments already set on the params are left unchanged.
        if (null!=restRpcParams.getRestParameterTypes()) {
            // Dubbo's PojoUtils.realize rebuilds the loosely typed rest arguments, such as maps,
            // into the method's declared parameter types, using the generic types for collections.
            Object[] restArguments = PojoUtils.realize(restRpcParams.getRestArguments(), method.getParameterTypes(), method.getGenericParameterTypes());
            restRpcParams.setArguments(restArguments);
        }

        // doInvoke reads the method back from the params after this returns.
        restRpcParams.setMethod(method);


    }

    /**
     * Verify the legitimacy of parameters
     */
    private void checkParams(RestRpcParams params) {
        // Group and version are not checked and may be null; they go straight into the bean-name
        // lookup and the cache key.
        Assert.notNull(params.getMethodName(), "rest rpc methodName not null");
        Assert.notNull(params.getServiceName(), "rest rpc serviceName not null");

    }

}
