/*
 * Base for REST and REST-RPC callers that prepares outgoing requests and writes servlet responses.
 * The inherited factory lookups supply the RestContext. Headers are layered in a fixed order:
 * defaults, then business headers computed from them, then inner retry and rpc-key headers.
 * buildHttpEntity serializes the body when the content type calls for it, and preHandle and
 * afterCompletion run the interceptors whose model matches. The static MD5 cache is keyed by
 * mangled method signature and shared by every subclass.
 */
package com.zalmevel.framework.remote.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alibaba.nacos.common.utils.MD5Utils;
import com.zalmevel.framework.remote.RemoteLock;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.client.rest.interceptor.RestHandlerInterceptor;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.enums.AppInitContextState;
import com.zalmevel.framework.remote.enums.SchemeEnum;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.rest.factory.RestClientFactory;
import com.zalmevel.framework.remote.rest.factory.RestInterceptorFactory;
import com.zalmevel.framework.remote.utils.JsonUtils;
import com.zalmevel.framework.remote.utils.ReflectUtils;
import com.zalmevel.framework.remote.utils.RestUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.dubbo.serialize.hessian.dubbo.Hessian2FactoryInitializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.CollectionUtils;

public abstract class RestSupport extends RestClientFactory {

    @Autowired
    private RestInterceptorFactory restInterceptorFactory;

    @Autowired
    private ObjectMapper frameworkRestJacksonObjectMapper;

    /**
     * Maps a mangled method signature to its MD5 hex digest; being static, one cache serves every
     * subclass and entries are never removed.
     */
    private final static Map<String,String> methodMd5Cache = new ConcurrentHashMap<>();

    /**
     * If no init state has been recorded yet, the thread goes through RemoteLock.lock() before the
     * state is read again, and an interrupt there becomes a RemoteException that keeps the cause.
     * Only a FAIL state stops the call, using that state's message. A state still null after
     * locking, or any other state, lets the caller continue.
     */
    protected void checkInitContextState(){
        if (null == RestContextEnv.getInitContextState()){
            try {
                RemoteLock.lock();
            } catch (InterruptedException e) {
                throw new RemoteException("Current thread interrupt.errMsg->[" + e.getMessage() + "]",e);
            }
        }

        if (AppInitContextState.FAIL.equals(RestContextEnv.getInitContextState())){
            throw new RemoteException(RestContextEnv.getInitContextState().getMessage());
        }
    }

    /**
     * Serializes with fastjson and the given features; the one-argument overload uses the injected
     * Jackson mapper instead, and Jackson failures surface as RemoteException with the original
     * cause.
     */
    protected String toJson(Object request,SerializerFeature... features){
        return JSON.toJSONString(request,features);
    }

    protected String toJson(Object request){
        try {
            return frameworkRestJacksonObjectMapper.writeValueAsString(request);
        } catch (JsonProcessingException e) {
            throw new RemoteException("Rest serialization failed.errMsg->"+e.getMessage(),e);
        }
    }

    protected String buildUrl(String serviceName,String path,SchemeEnum schemeEnum,RestModel restModel){
        return RestUtils.buildProtocolUrl(serviceName,path,schemeEnum,restModel);
    }

    /**
     * Serialization happens only when the content type equals application/json or
     * application/json;charset=UTF-8 exactly, the body is non-null and JsonUtils does not already
     * treat it as JSON. Any other content type, including a JSON type with extra parameters,
     * passes the object through unchanged.
     */
    protected HttpEntity buildHttpEntity(HttpHeaders headers,Object request){
        //JSON请求体且不是JSON类型时先序列化
        if ((Objects.equals(headers.getContentType(),MediaType.APPLICATION_JSON)
                || Objects.equals(headers.getContentType(),MediaType.APPLICATION_JSON_UTF8))
                && null != request && !JsonUtils.isJsonType(request)){
            request = toJson(request);
        }
        return new HttpEntity(request, headers);
    }

    /**
     * Writes the retry and rpc-key settings as inner-* headers; set replaces any value already
     * under that name, and a null argument leaves that header as it was. For example maxRetry 3
     * and timeOutRetry false give inner-rest-maxRetry: 3 and inner-rest-timeOutRetry: false on the
     * same headers object that is returned.
     */
    protected HttpHeaders initInnerParamsHeader(HttpHeaders headers,
                                                Integer maxRetry,
                                               Boolean timeOutRetry,
                                               String rpcKey){
        if (null != maxRetry){
            headers.set("inner-rest-maxRetry",String.valueOf(maxRetry));
        }

        if (null != timeOutRetry){
            headers.set("inner-rest-timeOutRetry",String.valueOf(timeOutRetry));
        }


        if (null != rpcKey){
            headers.set("inner-rpc-key",rpcKey) ;
        }
        return headers;
    }

    /**
     * Business headers are computed from the defaults result, and addAll appends rather than
     * replaces, so a name present in both ends up carrying both values.
     */
    protected HttpHeaders getHttpHeaders(HttpHeaders headers,RestModel restModel,String md5Method){
        headers = DefaultRestHeader.getDefaultHttpHeaders(restModel,headers,md5Method);
        //增加用户自定义的head参数
        headers.addAll(DefaultRestHeader.getBusinessHttpHeaders(restModel, headers));
        return headers;
    }

    /**
     * Inner retry and rpc-key headers are applied last, so they override any same-named value set
     * by the default or business headers.
     */
    protected HttpHeaders getHttpHeaders(HttpHeaders headers,Integer maxRetry,Boolean timeOutRetry,String rpcKey,String md5Method,RestModel restModel){
        return initInnerParamsHeader(getHttpHeaders(headers,restModel,md5Method),maxRetry,timeOutRetry,rpcKey);
    }

    /**
     * Calls preHandle on each registered interceptor whose model equals restModel or is ALL;
     * restModel must be non-null because equals is called on it. Matching interceptors run in the
     * iteration order of the map the interceptor factory returns.
     */
    protected void preHandle(String url,String uniqueServiceName,Object request,HttpHeaders headers,RestModel restModel){
        Map<String, RestHandlerInterceptor> interceptors = restInterceptorFactory.getRestInterceptors();
        if (!CollectionUtils.isEmpty(interceptors)){
            interceptors.entrySet().stream()
                    .filter(item ->restModel.equals(item.getValue().getModel())
                            || RestModel.ALL.equals(item.getValue().getModel()))
                    .forEach(item -> item.getValue().preHandle(url,uniqueServiceName,request,headers));
        }
    }

    /**
     * Same model filter as preHandle, passing the response on to afterCompletion; nothing runs
     * when the factory returns an empty map.
     */
    protected <T> void afterCompletion(String url,String uniqueServiceName,Object request,HttpHeaders headers,RestModel restModel,T response){
        Map<String, RestHandlerInterceptor> interceptors = restInterceptorFactory.getRestInterceptors();
        if (!CollectionUtils.isEmpty(interceptors)){
            interceptors.entrySet().stream()
                        .filter(item ->restModel.equals(item.getValue().getModel())
                                || RestModel.ALL.equals(item.getValue().getModel()))
                        .forEach(item -> item.getValue()
                                .afterCompletion(url,uniqueServiceName,request,headers,response));
        }
    }

    /**
     * Writes the text as a UTF-8 JSON body without setting a status, so the response keeps the
     * status it already had; SneakyThrows lets an IOException from getWriter escape unchecked.
     */
    @SneakyThrows
    protected void buildSuccessResponse(HttpServletResponse response,String errMsg){
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(errMsg);
    }

    @SneakyThrows
    protected void buildFailResponse(HttpServletResponse response,int code,String errMsg){
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("application/json;charset=UTF-8");
        response.setStatus(code);
        response.getWriter().write(errMsg);
    }

    /**
     * Answers a REST-RPC call with a Hessian fault instead of JSON. The content type is set first,
     * then a fault named ServiceException is written whose message is the escaped text and whose
     * detail is a new RemoteException. Each call builds a fresh HessianFactory using the
     * serializer factory from Dubbo's Hessian2FactoryInitializer. The output is closed in finally,
     * and an IOException while closing is ignored so it cannot replace an earlier failure.
     */
    protected void buildRestRpcResponse(HttpServletResponse response,String message){
        Hessian2Output hessian2Output = null;
        try {
            response.setContentType("x-application/hessian");

            HessianFactory hessianFactory = new HessianFactory();
            hessianFactory.setSerializerFactory(Hessian2FactoryInitializer.getInstance().getSerializerFactory());
            hessian2Output = hessianFactory.createHessian2Output(response.getOutputStream());
            RemoteException remoteException = new RemoteException(message);
            hessian2Output.writeFault("ServiceException", escapeMessage(remoteException.getMessage()), remoteException);
        } catch (IOException e) {
            throw new RemoteException("Rest rpc check response failed.",e);
        }finally {
            if (null != hessian2Output){
                try {
                    hessian2Output.close();
                } catch (IOException e) {
                    //Nothing todo
                }
            }
        }
    }
    /**
     * Escapes <, >, & and NUL as entities and copies everything else. For example, "a<b&c" becomes
     * "a&lt;b&amp;c". Null returns null.
     */
    private String escapeMessage(String msg) {
        if (msg == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0, length = msg.length(); i < length; i++) {
            char ch = msg.charAt(i);
            switch (ch) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case 0:
                    sb.append("&#00;");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Mangles the method name with its parameter types through ReflectUtils and hashes the result;
     * both overloads go through the same cache.
     */
    protected String calculateMethodMd5(String methodName,String[] parameterTypes){
        String name = ReflectUtils.mangleName(methodName, parameterTypes, false);
        return calculateMd5(name);
    }

    protected String calculateMethodMd5(String methodName, Class<?>[] parameterTypes){
        String name = ReflectUtils.mangleName(methodName, parameterTypes, false);
        return calculateMd5(name);
    }

    /**
     * The check and the put are not atomic, so two threads may both hash the same name; MD5 is
     * deterministic, so both store the same digest and callers see the same result.
     */
    private String calculateMd5(String name){
        if (methodMd5Cache.containsKey(name)){
            return methodMd5Cache.get(name);
        }
        String md5 = MD5Utils.md5Hex(name, "UTF-8");
        methodMd5Cache.put(name,md5);
        return md5;
    }
}
