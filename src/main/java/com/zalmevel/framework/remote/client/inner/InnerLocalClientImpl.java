/*
 * Serves a Dubbo invocation in-process by calling a Spring bean through reflection. The bean name
 * is read from a system property whose name is derived from the invocation key. Every outcome is
 * returned as a DubboInnerClientRes: the first flag is true only on success, and the third is true
 * when the bean or method lookup fails and false when the invoked method itself throws.
 */
package com.zalmevel.framework.remote.client.inner;

import com.zalmevel.framework.remote.client.dubbo.DubboInnerLocalClient;
import com.zalmevel.framework.remote.client.entity.DubboInnerClientRes;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;

import java.lang.reflect.Method;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.RpcException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.util.ReflectionUtils;

/**
 * 内部服务--本地实现
 */
@Slf4j
public class InnerLocalClientImpl implements DubboInnerLocalClient {

    public static final String BEAN_NAME = "innerLocalClientImpl";

    @Override
    public DubboInnerClientRes doInvoke(Invocation invocation, String key) {
        Method method = null;
        Object bean = null;
        Object result  = null;
        try {
            // The key is converted and then turned into an rpc key; that rpc key is the system
            // property name that holds the bean name.
            String convertKey = RemoteRpcUtils.convertRpcKey(key);
            //从系统属性中读取服务对应的bean名称
            String beanName = System.getProperty(RemoteRpcUtils.buildRpcKey(convertKey));
            // A missing or empty property throws RpcException, which the catch below does not
            // handle, so it propagates instead of becoming a result.
            if (StringUtils.isEmpty(beanName)){
                throw new RpcException("LocalClient DoInvoke Get Bean is Null,Service ["+key+"] ");
            }
            bean = RemoteServiceSpringContextHolder.getBean(beanName);

        }catch (NoSuchBeanDefinitionException ex){
            log.error("LocalClient DoInvoke NoSuchBean",ex);
            return new DubboInnerClientRes(false,null,true,ex);
        }


        // Matches the method name and the exact parameter types from the invocation, and Spring's
        // findMethod searches up the class hierarchy.
        method = ReflectionUtils.findMethod(bean.getClass(),invocation.getMethodName(), invocation.getParameterTypes());
        if (null == method){
            log.error("LocalClient DoInvoke NoSuchMethod. bean->[{}],methodName->[{}],parameterTypes->[{}]",
                    bean.getClass(),invocation.getMethodName(), invocation.getParameterTypes());
            return new DubboInnerClientRes(false,null,true,
                    new RuntimeException("LocalClient DoInvoke NoSuchMethod."));
        }
        // Spring's invokeMethod rethrows exceptions from the target as unchecked ones, so this
        // catch also covers failures inside the business method; Errors are not caught.
        try {
            result = ReflectionUtils.invokeMethod(Objects.requireNonNull(method),bean,
                    invocation.getArguments());
        }catch (Exception ex){
            log.error("LocalClient DoInvoke is Fail",ex);
            return new DubboInnerClientRes(false,null,false,ex);
        }
        // Wraps the returned value, which may be null for void methods, as a completed result with
        // no exception.
        return new DubboInnerClientRes(true,AsyncRpcResult.newDefaultAsyncResult(result, null, invocation),
                false,null);
    }

}
