/*
 * Client side of the REST rpc calls. Every call checks that the context is initialised, sets a
 * fresh trace id, looks up the per-rpc RestContext and builds headers carrying retry settings and
 * a method digest. It then resolves a service name and URL, and runs preHandle, the remote call
 * and afterCompletion in that order. The invoke overloads differ only in how parameter types are
 * given and hand the call to the injected RestRpcInvoker, while the deprecated execute posts a
 * JSON string with the context's RestTemplate. Every failure is logged and rethrown as
 * RemoteException, and the trace id is cleared in finally.
 */
package com.zalmevel.framework.remote.client.rpc;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.remote.client.entity.RestRpcEntity;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.client.rest.RestRpcCheckClient;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.remote.common.entity.RemoteResponse;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.entity.RestRpcParams;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.rest.RestContext;
import com.zalmevel.framework.remote.rest.RestSupport;
import com.zalmevel.framework.remote.rest.rpc.RestRpcInvoker;
import com.zalmevel.framework.remote.utils.LogUtils;
import com.zalmevel.framework.remote.utils.ReflectUtils;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.utils.SnowFlakeUtil;

import java.lang.reflect.Method;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

public abstract class AbstractRestRpcClient extends RestSupport implements RestRpcClient, RestRpcCheckClient {

    /**
     * Performs the remote call for the invoke overloads; execute does not use it.
     */
    @Autowired
    private RestRpcInvoker restRpcInvoker;


    /**
     * Resolves the name handed to buildUrl for the target URL; it is called after the headers are
     * built, so an implementation sees the final headers along with the call arguments.
     */
    protected abstract String getServiceName(String service, String group, String version, String rpcKey,
                                             HttpHeaders headers, Object... arguments);

    /**
     * Sends an already serialised JSON request to a single handler endpoint instead of a per-rpc
     * path: serviceName selects the target, rpcKey selects the RestContext, and originalRpcKey,
     * not rpcKey, goes into the headers.
     */
    @Deprecated
    protected String execute(final String serviceName, final String rpcKey, final String originalRpcKey,
                             final String request, HttpHeaders httpHeaders, final RestRpcParams restRpcParams) {
        // response and url start as null so they are definitely assigned; the catch blocks log
        // httpHeaders, which after its reassignment below holds the built headers rather than the
        // caller's.
        RemoteResponse response = null;
        String url = null;
        try {
            // Runs first, so an uninitialised context fails before any headers are built; if it
            // throws, the Throwable catch wraps the exception.
            super.checkInitContextState();
            // Sets a new trace id for each call; the finally block removes it on both success and
            // failure.
            RestContextEnv.setRestTraceId(SnowFlakeUtil.getUniqueIdOfString());
            //Get restcontext object according to the rpckey
            final RestContext restContext = getRestContextByRpc(rpcKey);
            //Calculates the md5 value of the method
            final String md5Method = calculateMethodMd5(restRpcParams.getMethodName(),
                    restRpcParams.getRestParameterTypes());
            //build the httpheaders object
            httpHeaders = getHttpHeaders(httpHeaders, restContext.getMaxRetry(),
                    restContext.getTimeOutRetry(), originalRpcKey, md5Method, RestModel.REST_RPC);
            //buildurl
            url = super.buildUrl(serviceName, "/sapi/framework/service/rpc/rest/handler", RestContextEnv.getScheme(),
                    RestModel.REST_RPC);
            //PreProcessing
            preHandle(url, rpcKey, request, httpHeaders, RestModel.REST_RPC);
            //Execute remote rpc call
            response = restContext.getRestTemplate().exchange(url, HttpMethod.POST,
                    buildHttpEntity(httpHeaders, request), RemoteResponse.class).getBody();
            //Response result according to status code processing
            if (null == response) {
                // Thrown inside the try, so the RemoteException catch below logs it and wraps it
                // again, keeping its error code.
                throw new RemoteException("Rest rpc response is null");
            }
            // Any code other than the success code is raised with the remote code and message.
            if (!SystemStatus.SUCCESS.code().equals(response.getCode())) {
                throw new RemoteException(response.getCode(), response.getMessage());
            }
            // The result is cast to String; a non-string result raises ClassCastException, which
            // the Throwable catch turns into a RemoteException without an error code.
            final String result = (String) response.getResult();
            //post processing
            afterCompletion(url, rpcKey, request, httpHeaders, RestModel.REST_RPC, result);
            return result;
        } catch (final RemoteException ex) {
            //Abnormal log
            final String msg = LogUtils.formatConsumerFailInfo("Rest rpc ",
                    "/sapi/framework/server/rest/prc/invoke/" + rpcKey,
                    null == httpHeaders ? null : httpHeaders.toString(), request, ex.getMessage(),
                    ex.getErrorCode());
            // Logs with the error code, then rethrows a new RemoteException that keeps that code,
            // carries the formatted message and chains the original.
            LogUtils.LOGGER_REST_RPC_CONSUMER.error(msg, ex);
            //throw out anomalies
            throw new RemoteException(ex.getErrorCode(), msg, ex);
        } catch (final Throwable ex) {
            //Abnormal log
            final String msg = LogUtils.formatConsumerFailInfo("Rest rpc ",
                    "/sapi/framework/server/rest/prc/invoke/" + rpcKey,
                    null == httpHeaders ? null : httpHeaders.toString(), request, ex.getMessage());
            LogUtils.LOGGER_REST_RPC_CONSUMER.error(msg, ex);
            // Any other failure is wrapped with the formatted message only, so no error code
            // reaches the caller.
            throw new RemoteException(msg, ex);
        } finally {
            RestContextEnv.removeRestTraceId();
        }
    }

    /**
     * Invoke variant taking parameter types as type-name strings, which feed both the method
     * digest and the remote call; the service name comes from the subclass, and the URL path ends
     * with the rpcKey built from service, group and version.
     */
    public <T> T invoke(final RestRpcEntity restRpcEntity, final String[] parameterTypes,
                        final Object... arguments) {
        // Declared outside the try so the catch blocks can log them; if a failure happens before
        // rpcKey is built, the logged path contains the text null in its place.
        String url = null;
        HttpHeaders httpHeaders = null;
        String rpcKey = null;
        try {
            super.checkInitContextState();
            RestContextEnv.setRestTraceId(SnowFlakeUtil.getUniqueIdOfString());
            // Starts from the entity's headers; the object returned by getHttpHeaders below
            // replaces it from then on.
            httpHeaders = restRpcEntity.getHeaders();
            // build rpckey service group version
            rpcKey = RemoteRpcUtils.buildRpcKey(restRpcEntity.getService(), restRpcEntity.getGroup(),
                    restRpcEntity.getVersion());
            // The RestContext for this rpcKey supplies the retry settings and is also passed to
            // the invoker.
            final RestContext restContext = getRestContextByRpc(rpcKey);
            //Calculates the md5 value of the method
            final String md5Method = calculateMethodMd5(restRpcEntity.getMethodName(), parameterTypes);
            //build the httpheaders object
            httpHeaders = getHttpHeaders(httpHeaders, restContext.getMaxRetry(),
                    restContext.getTimeOutRetry(), rpcKey, md5Method, RestModel.REST_RPC);
            //获取servicename
            final String serviceName = getServiceName(restRpcEntity.getService(), restRpcEntity.getGroup(),
                                                      restRpcEntity.getVersion(), rpcKey, httpHeaders, arguments);
            // The rpcKey is appended to the invoke path, and the scheme comes from RestContextEnv.
            url = super.buildUrl(serviceName,
                    "/sapi/framework/server/rest/prc/invoke/" + rpcKey, RestContextEnv.getScheme(),
                    RestModel.REST_RPC);
            //pre treatment
            preHandle(url, rpcKey, arguments, httpHeaders, RestModel.REST_RPC);
            // Execute remote rpc call
            final T result = (T) restRpcInvoker.invoke(new URL(url), restContext, httpHeaders,
                    restRpcEntity.getService(), restRpcEntity.getMethodName(),
                    parameterTypes, arguments, rpcKey);
            //postprocessing
            afterCompletion(url, rpcKey, arguments, httpHeaders, RestModel.REST_RPC, result);
            return result;
        } catch (final RemoteException ex) {
            //消费-》异常日志
            final String path = "/sapi/framework/server/rest/prc/invoke/" + rpcKey + "#"
                    + ReflectUtils.mangleName(restRpcEntity.getMethodName(), parameterTypes, false);
            // The logged path adds a hash sign and the mangled method signature to identify the
            // failing overload, and the arguments are serialised with fastjson for the log.
            final String msg = LogUtils.formatConsumerFailInfo("Rest rpc ", path,
                    null == httpHeaders ? null : httpHeaders.toString(), JSON.toJSONString(arguments), ex.getMessage(),
                    ex.getErrorCode());
            LogUtils.LOGGER_REST_RPC_CONSUMER.error(msg, ex);
            // The error code survives this rewrap; in the Throwable branch below it does not.
            throw new RemoteException(ex.getErrorCode(), msg, ex);
        } catch (final Throwable ex) {
            //异常日志
            final String path = "/sapi/framework/server/rest/prc/invoke/" + rpcKey + "#"
                    + ReflectUtils.mangleName(restRpcEntity.getMethodName(), parameterTypes, false);
            final String msg = LogUtils.formatConsumerFailInfo("Rest rpc ", path,
                    null == httpHeaders ? null : httpHeaders.toString(),
                    JSON.toJSONString(arguments), ex.getMessage());
            LogUtils.LOGGER_REST_RPC_CONSUMER.error(msg, ex);
            throw new RemoteException(msg, ex);
        } finally {
            RestContextEnv.removeRestTraceId();
        }
    }

    /**
     * Same flow as the string-typed variant, but the parameter types come from the reflected
     * Method and the invoker receives the Method itself; the name used for the digest still comes
     * from the entity, not from method.getName().
     */
    public <T> T invoke(final RestRpcEntity restRpcEntity, final Method method,
                        final Object... arguments) {
        String url = null;
        HttpHeaders httpHeaders = null;
        String rpcKey = null;
        try {
            super.checkInitContextState();
            RestContextEnv.setRestTraceId(SnowFlakeUtil.getUniqueIdOfString());
            httpHeaders = restRpcEntity.getHeaders();
            // build rpckey service group version
            rpcKey = RemoteRpcUtils.buildRpcKey(restRpcEntity.getService(), restRpcEntity.getGroup(),
                    restRpcEntity.getVersion());
            final RestContext restContext = getRestContextByRpc(rpcKey);
            //Calculates the md5 value of the method
            final String md5Method = calculateMethodMd5(restRpcEntity.getMethodName(), method.getParameterTypes());
            //build the httpheaders object
            httpHeaders = getHttpHeaders(httpHeaders, restContext.getMaxRetry(),
                    restContext.getTimeOutRetry(), rpcKey, md5Method, RestModel.REST_RPC);
            //获取servicename
            final String serviceName = getServiceName(restRpcEntity.getService(), restRpcEntity.getGroup(),
                                                      restRpcEntity.getVersion(), rpcKey, httpHeaders, arguments);
            url = super.buildUrl(serviceName,
                    "/sapi/framework/server/rest/prc/invoke/" + rpcKey, RestContextEnv.getScheme(), RestModel.REST_RPC);
            //pre treatment
            preHandle(url, rpcKey, arguments, httpHeaders, RestModel.REST_RPC);
            // Execute remote rpc call
            final T result = (T) restRpcInvoker.invoke(new URL(url), restContext, httpHeaders,
                    restRpcEntity.getService(), method, arguments, rpcKey);
            // postprocessing
            afterCompletion(url, rpcKey, arguments, httpHeaders, RestModel.REST_RPC, result);
            return result;
        } catch (final RemoteException ex) {
            //消费-》异常日志
            final String path = "/sapi/framework/server/rest/prc/invoke/" + rpcKey + "#"
                    + ReflectUtils.mangleName(method, false);
            // Here the signature in the log is mangled from the Method object.
            final String msg = LogUtils.formatConsumerFailInfo("Rest rpc ", path,
                    null == httpHeaders ? null : httpHeaders.toString(), JSON.toJSONString(arguments), ex.getMessage(),
                    ex.getErrorCode());
            LogUtils.LOGGER_REST_RPC_CONSUMER.error(msg, ex);
            throw new RemoteException(ex.getErrorCode(), msg, ex);
        } catch (final Throwable ex) {
            //异常日志
            final String path = "/sapi/framework/server/rest/prc/invoke/" + rpcKey + "#"
                    + ReflectUtils.mangleName(method, false);
            final String msg = LogUtils.formatConsumerFailInfo("Rest rpc ", path,
                    null == httpHeaders ? null : httpHeaders.toString(),
                    JSON.toJSONString(arguments), ex.getMessage());
            LogUtils.LOGGER_REST_RPC_CONSUMER.error(msg, ex);
            throw new RemoteException(msg, ex);
        } finally {
            RestContextEnv.removeRestTraceId();
        }
    }

    /**
     * Variant with Class parameter types and the only one of the three marked as an override;
     * apart from the form of the types it matches the string-typed variant step by step.
     */
    @Override
    public <T> T invoke(final RestRpcEntity restRpcEntity, final Class<?>[] parameterTypes,
                        final Object... arguments) {
        String url = null;
        HttpHeaders httpHeaders = null;
        String rpcKey = null;
        try {
            super.checkInitContextState();
            RestContextEnv.setRestTraceId(SnowFlakeUtil.getUniqueIdOfString());
            httpHeaders = restRpcEntity.getHeaders();
            // build rpckey service group version
            rpcKey = RemoteRpcUtils.buildRpcKey(restRpcEntity.getService(), restRpcEntity.getGroup(),
                    restRpcEntity.getVersion());
            final RestContext restContext = getRestContextByRpc(rpcKey);
            //Calculates the md5 value of the method
            final String md5Method = calculateMethodMd5(restRpcEntity.getMethodName(), parameterTypes);
            //build the httpheaders object
            httpHeaders = getHttpHeaders(httpHeaders, restContext.getMaxRetry(),
                    restContext.getTimeOutRetry(), rpcKey, md5Method, RestModel.REST_RPC);
            //获取servicename
            final String serviceName = getServiceName(restRpcEntity.getService(), restRpcEntity.getGroup(),
                                                      restRpcEntity.getVersion(), rpcKey, httpHeaders, arguments);
            url = super.buildUrl(serviceName,
                    "/sapi/framework/server/rest/prc/invoke/" + rpcKey, RestContextEnv.getScheme(),
                    RestModel.REST_RPC);
            //pre treatment
            preHandle(url, rpcKey, arguments, httpHeaders, RestModel.REST_RPC);
            // Execute remote rpc call
            final T result = (T) restRpcInvoker.invoke(new URL(url), restContext, httpHeaders,
                    restRpcEntity.getService(), restRpcEntity.getMethodName(), parameterTypes,
                    arguments, rpcKey);
            // postprocessing
            afterCompletion(url, rpcKey, arguments, httpHeaders, RestModel.REST_RPC, result);
            return result;
        } catch (final RemoteException ex) {
            //消费-》异常日志
            final String path = "/sapi/framework/server/rest/prc/invoke/" + rpcKey + "#"
                    + ReflectUtils.mangleName(restRpcEntity.getMethodName(), parameterTypes, false);
            final String msg = LogUtils.formatConsumerFailInfo("Rest rpc ", path,
                    null == httpHeaders ? null : httpHeaders.toString(), JSON.toJSONString(arguments), ex.getMessage(),
                    ex.getErrorCode());
            LogUtils.LOGGER_REST_RPC_CONSUMER.error(msg, ex);
            throw new RemoteException(ex.getErrorCode(), msg, ex);
        } catch (final Throwable ex) {
            //异常日志
            final String path = "/sapi/framework/server/rest/prc/invoke/" + rpcKey + "#"
                    + ReflectUtils.mangleName(restRpcEntity.getMethodName(), parameterTypes, false);
            final String msg = LogUtils.formatConsumerFailInfo("Rest rpc ", path,
                    null == httpHeaders ? null : httpHeaders.toString(),
                    JSON.toJSONString(arguments), ex.getMessage());
            LogUtils.LOGGER_REST_RPC_CONSUMER.error(msg, ex);
            throw new RemoteException(msg, ex);
        } finally {
            RestContextEnv.removeRestTraceId();
        }
    }

    /**check rest rpc succes
     * @param request
     * @param response
     * @param message
     */
    public void checkRestRpcSuccessResponse(HttpServletRequest request, HttpServletResponse response, String message) {
        // The prefix has no trailing slash, so any URI starting with the rpc invoke path gets the
        // rpc-style body carrying just the message, and every other URI gets the ordinary success
        // body.
        if (request.getRequestURI().startsWith("/sapi/framework/server/rest/prc/invoke")) {
            buildRestRpcResponse(response, message);
        } else {
            buildSuccessResponse(response, message);
        }
    }

    /**check rest rpc failure
     * @param request
     * @param response
     * @param code
     * @param message
     */
    @Override
    public void checkRestRpcFailResponse(HttpServletRequest request, HttpServletResponse response, int code, String message) {
        // On the rpc path the code is not written, only the message; other paths get a fail body
        // that includes the code.
        if (request.getRequestURI().startsWith("/sapi/framework/server/rest/prc/invoke")) {
            buildRestRpcResponse(response, message);
        } else {
            buildFailResponse(response, code, message);
        }
    }
}
