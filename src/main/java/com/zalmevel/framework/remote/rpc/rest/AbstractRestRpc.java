/*
 * Client side of the REST form of the RPC calls: builds the provider URL for a service, runs the
 * call through a remote proxy set up from the RestContext found by rpc key, and turns the raw
 * value into the caller's declared return type. Failures come back as RemoteException, or as a
 * Dubbo RpcException when the far side reports that no provider exists.
 */
package com.zalmevel.framework.remote.rpc.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.zalmevel.framework.remote.client.AbstractRestModelSupport;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.entity.RpcParams;
import com.zalmevel.framework.remote.rest.RestContext;
import com.zalmevel.framework.remote.rpc.RpcInvokerResult;
import com.zalmevel.framework.remote.rpc.RpcRemoteFactory;
import com.zalmevel.framework.remote.rpc.RpcRemoteProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;

import org.apache.dubbo.common.utils.ArrayUtils;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * The class AbstractRestRpc.
 *
 */
public abstract class AbstractRestRpc extends AbstractRestModelSupport {

    private final static Logger log = LoggerFactory.getLogger(AbstractRestRpc.class);

    /**
     * Convert result
     */
    private Object convertResult(Object value, Type[] returnTypes) {
        // Converts by serializing the value to JSON and parsing it back into the wanted type; with
        // no return types the result is null.
        Object result = null;
        if (!ArrayUtils.isEmpty(returnTypes)) {
            if (returnTypes.length == 1) {
                result = JSON.parseObject(JSON.toJSONString(value), returnTypes[0], new Feature[0]);
            } else {
                // With two or more types, the first is passed as the class and the second is the
                // parse target, so only returnTypes[1] shapes the result.
                result = convertResult(value, (Class<Object>) returnTypes[0], returnTypes[1]);
            }
        }
        return result;
    }

    /**
     * Round-trips the value through a JSON string into valueType; keyClass only fixes the generic
     * return type K.
     */
    private <K> K convertResult(Object value, Class<K> keyClass, Type valueType) {
        return JSON.parseObject(JSON.toJSONString(value), valueType, new Feature[0]);
    }

    /**
     * Build url by service name
     */
    protected String buildUrlByServiceName(String serviceName, String serviceKey) {
        return new StringBuilder().append("http://").append(serviceName)
                .append("/sapi/framework")
                .append("/service/doInvoke")
                .append("/")
                .append(serviceKey)
                .toString();
    }

    /**
     * The rpc rest invoke
     */
    @SuppressWarnings("unchecked")
    protected <T> Object doInvoke(String rpcKey, String originalRpcKey, String url, Class<T> proxyInfoClass, RpcParams rpcParams, HttpHeaders httpHeaders) {
        Object lastResult = null;
        try {
            // The context looked up by rpcKey supplies the retry limits and the RestTemplate,
            // while originalRpcKey only goes into the outgoing headers.
            RestContext restContext = getRestContext(rpcKey);
            RpcInvokerResult<T> result = new RpcRemoteFactory().getInvoke(new RpcRemoteProxy()
                            .invoke(proxyInfoClass,
                                    url,
                                    getHttpHeaders(httpHeaders, restContext.getMaxRetry(), restContext.getTimeOutRetry(), originalRpcKey),
                                    restContext.getRestTemplate()),
                    proxyInfoClass, rpcParams);
            lastResult = result.getValue();
        } catch (NoSuchMethodException ex) {
            throw new RemoteException("Rest rpc doInvoke no suchMethod. serviceKey->[" + rpcKey +
                    "],header->[" + httpHeaders.toString() +
                    "],params->[" + JSON.toJSONString(rpcParams) +
                    "],errMsg->[" + ex.getMessage() +
                    "]");
        } catch (InvocationTargetException ex) {
            if (ex.getTargetException() instanceof RemoteException) {
                RemoteException rte = (RemoteException) ex.getTargetException();
                // A RemoteException carrying the REST_NO_PROVIDER code becomes a Dubbo
                // RpcException with FORBIDDEN_EXCEPTION, so it is not reported as an ordinary call
                // failure.
                if (rte.getErrorCode().equals(SystemStatus.REST_NO_PROVIDER.code())) {
                    throw new RpcException(RpcException.FORBIDDEN_EXCEPTION, rte.getMessage());
                }
                throw new RemoteException("Rest rpc doInvoke fail. serviceKey->[" + rpcKey +
                        "],header->[" + httpHeaders.toString() +
                        "],params->[" + JSON.toJSONString(rpcParams) +
                        "],errMsg->[" + rte.getMessage() +
                        "]");
            }
            // Any other cause is reported with the wrapper's own message rather than the target
            // exception's.
            throw new RemoteException("Rest rpc doInvoke fail. serviceKey->[" + rpcKey +
                    "],header->[" + httpHeaders.toString() +
                    "],params->[" + JSON.toJSONString(rpcParams) +
                    "],errMsg->[" + ex.getMessage() +
                    "]");
        } catch (IllegalAccessException ex) {
            throw new RemoteException("Rest rpc doInvoke IllegalAccessException. serviceKey->[" + rpcKey +
                    "],header->[" + httpHeaders.toString() +
                    "],params->[" + JSON.toJSONString(rpcParams) +
                    "],errMsg->[" + ex.getMessage() +
                    "]");
        }
        // Only reached when the call succeeded; the raw value is reshaped by the return types the
        // caller put in rpcParams.
        return convertResult(lastResult, rpcParams.getReturnTypes());
    }

    /**
     * Subclasses may override this to choose the context differently; by default it asks the
     * superclass by rpc key.
     */
    protected RestContext getRestContext(String serviceKey) {
        return super.getRestContextByRpc(serviceKey);
    }
}
