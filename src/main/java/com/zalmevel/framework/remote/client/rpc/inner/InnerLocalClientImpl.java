/*
 * Resolves a Dubbo invocation to a bean in the local Spring context and calls the requested method
 * on it by reflection, wrapping the outcome in a DubboInnerClientRes. The service key is
 * normalized by RemoteRpcUtils, and the normalized key is turned into a system property name whose
 * value is the bean name. The bean is then fetched through RemoteServiceSpringContextHolder, so
 * that holder must already have received the application context. Lookup and invocation failures
 * come back as result objects rather than exceptions, except a missing bean-name property, which
 * throws RpcException.
 */
package com.zalmevel.framework.remote.client.rpc.inner;

import com.zalmevel.framework.remote.client.dubbo.DubboInnerLocalClient;
import com.zalmevel.framework.remote.client.entity.DubboInnerClientRes;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;

import java.lang.reflect.Method;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.util.ReflectionUtils;

public class InnerLocalClientImpl implements DubboInnerLocalClient {

    private static final Logger log = LoggerFactory.getLogger(InnerLocalClientImpl.class);

    public static final String BEAN_NAME = "innerLocalClientImpl";

    @Override
    public DubboInnerClientRes doInvoke(Invocation invocation, String key) {
        Method method = null;
        Object bean = null;
        Object result = null;
        try {
            // An unset or empty property means no local bean is mapped to this service; the
            // RpcException thrown here is not caught by the handler below and reaches the caller.
            String convertKey = RemoteRpcUtils.convertRpcKey(key);
            String beanName = System.getProperty(RemoteRpcUtils.buildRpcKey(convertKey));
            if(StringUtils.isEmpty(beanName)){
                throw new RpcException("LocalClient DoInvoke Get Bean is Null,Service ["+key+"] ");
            }

            bean = RemoteServiceSpringContextHolder.getBean(beanName);
        }catch (NoSuchBeanDefinitionException  ex ){
            log.error("LocalClient DoInvoke NoSuchBean",ex);
            // The third flag is true for lookup failures (bean or method) and false when the
            // target method itself throws.
            return new DubboInnerClientRes(false,null,true,ex);
        }
        // 获取执行方法
        method = ReflectionUtils.findMethod(bean.getClass(),invocation.getMethodName(),invocation.getParameterTypes());

        // findMethod needs the exact parameter types carried by the invocation, so an overload
        // with different types is not matched and yields null.
        if (null == method) {
            log.error("LocalClient DoInvoke NoSuchMethod. bean->[{}],methodName->[{}],parameterTypes->[{}]",bean.getClass(),invocation.getMethodName(),invocation.getParameterTypes());
            return new DubboInnerClientRes(false,null,true,new RuntimeException("LocalClient DoInvoke NoSuchMethod."));
        }
        try {
             // Spring's invokeMethod rethrows checked exceptions from the target as unchecked
             // ones, so the catch covers any failure of the call.
             result =  ReflectionUtils.invokeMethod(Objects.requireNonNull(method), bean, invocation.getArguments());
        }catch (Exception ex){
            log.error("LocalClient DoInvoke is Fail",ex);
            return new DubboInnerClientRes(false,null,false,ex);
        }

        // On success the raw return value is wrapped in an already completed AsyncRpcResult bound
        // to the same invocation.
        return new DubboInnerClientRes(true, AsyncRpcResult.newDefaultAsyncResult(result, null, invocation),false,null);
    }

}
