/*
 * Server side of the REST form of the RPC calls: finds the provider bean for a service name, group
 * and version, resolves the named method from the sent parameter types, turns the sent arguments
 * into that method's parameter types and invokes it reflectively. Failures in lookup or conversion
 * and failures of the call itself are reported as RemoteException with different status codes.
 */
package com.zalmevel.framework.remote.rpc.rest;

import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;
import com.zalmevel.framework.remote.entity.RestRpcParams;
import com.zalmevel.framework.remote.utils.ReflectUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.common.utils.PojoUtils;
import org.apache.dubbo.common.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/**
 * The class ExposeRpcRestService.
 *
 */
public class ExposeRpcRestService {

    private final static Logger log = LoggerFactory.getLogger(ExposeRpcRestService.class);

    public final static String BEAN_NAME = "exposeRpcRestService";

    /**
     * Static, so shared by every instance; once a key holds a bean, that bean is reused and the
     * Spring context is not asked again.
     */
    private static final Map<String/**rpc serviceKey */, Object/**spring bean*/> SERVICE_KEY_CACHE = new ConcurrentHashMap<>();

    public Object doInvoke(RestRpcParams restRpcParams) throws RemoteException {
        Object result = null;
        String beanName = RemoteRpcUtils.getRpcProviderOfBean(restRpcParams.getServiceName(), restRpcParams.getGroup(),
                restRpcParams.getVersion());
        // No provider is registered for this service, group and version, so the call fails before
        // any bean lookup.
        if (StringUtils.isEmpty(beanName)) {
            throw new RemoteException(SystemStatus.RPC_SER_NOT_FIND);
        }
        try {
            //get rpc provider by serviceName
            Object bean = null;
            String rpcKey = RemoteRpcUtils.buildRpcKey(restRpcParams.getServiceName(), restRpcParams.getGroup(), restRpcParams.getVersion());
            // The check and the put are separate steps, so two concurrent first calls may both
            // fetch the bean from the Spring context.
            if (SERVICE_KEY_CACHE.containsKey(rpcKey)) {
                bean = SERVICE_KEY_CACHE.get(rpcKey);
            } else {
                bean = RemoteServiceSpringContextHolder.getBean(beanName);
                SERVICE_KEY_CACHE.put(rpcKey, bean);
            }
            // The bean must be set before conversion, because the method is searched on its class.
            restRpcParams.setBean(bean);
            // get method
            convertRestRpcParams(restRpcParams);
        } catch (ClassNotFoundException | NoSuchMethodException ex) {
            log.error("Rest rpc parser params nof found.", ex);
            throw new RemoteException(SystemStatus.REST_RPC_SERVER_PARSE_PARAMS.code(),
                    "Rest rpc parser params nof found." +
                            "errMsg->[" + ex.getMessage() +"]");
        } catch (Exception ex) {
            // Any other failure in lookup or conversion, including a RemoteException raised there,
            // is rewrapped with the parse-params code.
            log.error("Rest rpc parser params is fail.", ex);
            throw new RemoteException(SystemStatus.REST_RPC_SERVER_PARSE_PARAMS.code(),
                    "Rest rpc parser params is fail." +
                            "errMsg->[" + ex.getMessage() +"]");
        }
        // A method left null makes requireNonNull throw, which is caught below and reported as an
        // invoke failure like any error from the method itself.
        try {
            // do invoke
            result = ReflectionUtils.invokeMethod(Objects.requireNonNull(restRpcParams.getMethod()), restRpcParams.getBean(),
                    restRpcParams.getArguments());
        } catch (Throwable ex) {
            log.error("Rpc rest do invoke is fail", ex);
            throw new RemoteException(SystemStatus.RPC_REST_INVOKE_FAIL, ex);
        }
        //return result
        return result;
    }

    /**
     * Convert rpcrestparams
     */
    private void convertRestRpcParams(RestRpcParams restRpcParams) throws ClassNotFoundException, NoSuchMethodException {
        //Gets the calling method
        Method method = ReflectUtils.findMethod(restRpcParams.getBean().getClass(), restRpcParams.getMethodName(),
                restRpcParams.getRestParameterTypes());
        //Transferred to the corresponding object class
        Object[] restArguments = PojoUtils.realize(restRpcParams.getRestArguments(), method.getParameterTypes(),
                method.getGenericParameterTypes());
        // Stores the method and the converted arguments on the same params object, which doInvoke
        // then reads for the reflective call.
        restRpcParams.setMethod(method);
        restRpcParams.setArguments(restArguments);
    }
}
