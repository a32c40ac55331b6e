/*
 * Shared helpers for subclasses that make REST calls: they build the target URL, assemble headers
 * and wrap the body in an HttpEntity, and they run the registered interceptors before and after a
 * call. A subclass is expected to call getHttpHeaders first, then preHandle, then send the entity
 * from buildHttpEntity, and finally call afterCompletion. One headers object is passed through all
 * of these steps, so interceptors see the same headers that go out. Interceptors are re-read from
 * RestInterceptorFactory on every call and filtered by RestModel.
 */
package com.zalmevel.framework.remote.client;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.remote.bootstrap.RestInterceptorFactory;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.client.rest.interceptor.RestHandlerInterceptor;
import com.zalmevel.framework.remote.config.RestConfig;
import com.zalmevel.framework.remote.enums.SchemeEnum;
import com.zalmevel.framework.remote.rest.RestClientFactory;
import com.zalmevel.framework.remote.utils.JsonUtils;
import com.zalmevel.framework.remote.utils.RestUtils;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.CollectionUtils;

/**
 * 通用rest协议执行工具类
 */
public abstract class AbstractRestModelSupport extends RestClientFactory {

    /**
     * 获取服务地址
     * @param serviceName
     * @return
     */
    protected String buildUrl(final String serviceName,
                              final String path,
                              final SchemeEnum schemeEnum,
                              final RestModel restModel){
        // Delegates to RestUtils; scheme and model are forwarded unchanged and may be null, as the
        // monolith path in InnerRpcClientImpl passes a null scheme there.
        return RestUtils.buildProtocolUrl(serviceName, path,schemeEnum,restModel);
    }

    /**
     * 构建HttpEntity
     * @param headers
     * @param request
     * @return
     */
    protected HttpEntity buildHttpEntity(final HttpHeaders headers, Object request){
        // MediaType equality includes parameters, so only plain application/json or the UTF-8 JSON
        // constant triggers serialization. Any other content type, including a null one, leaves
        // the body exactly as passed.
        if(Objects.equals(headers.getContentType(),MediaType.APPLICATION_JSON)
                || Objects.equals(headers.getContentType(),MediaType.APPLICATION_JSON_UTF8)) {
            // A body that JsonUtils already recognises as JSON is left untouched, so a JSON string
            // is not encoded a second time into a quoted string; a null body stays null.
            if(Objects.nonNull(request) && !JsonUtils.isJsonType(request)){
                request = JSON.toJSONString(request);
            }
        }
        return new HttpEntity(request,headers);
    }


    /**
     * 初始化内部参数到请求头中
     * @param headers
     * @param maxRetry
     * @param timeOutRetry
     * @param rpcKey
     * @return
     */
    protected HttpHeaders initInnerParamsHeader(HttpHeaders headers,Integer maxRetry,Boolean timeOutRetry,String rpcKey){
        // Each marker header is written only when its value is non-null. set replaces any earlier
        // value, so calling this twice on the same headers does not pile up values. The headers
        // are changed in place and the same object is returned.
        if (null != maxRetry) {
            headers.set("inner-rest-maxRetry", String.valueOf(maxRetry));
        }
        if (null != timeOutRetry) {
            headers.set("inner-rest-timeOutRetry", String.valueOf(timeOutRetry));
        }

        if (null != rpcKey) {
            headers.set("inner-rpc-key", rpcKey);
        }
        return headers;
    }


    /**
     * 获取Headers
     * @param headers
     * @return
     */
    protected HttpHeaders getHttpHeaders(HttpHeaders headers){
        // ObjectUtils.isEmpty is true for null and for an empty headers map, so both are replaced
        // by the configured default headers. The business headers are then appended with addAll,
        // so a name present in both keeps both values.
        if (ObjectUtils.isEmpty(headers)){
            headers = RestConfig.getDefaultHttpHeaders();
        }
        headers.addAll(RestConfig.getBusinessHttpHeaders());
        return headers;
    }

    /**
     * 获取Headers,包含内部参数
     * @param headers
     * @param maxRetry
     * @param timeOutRetry
     * @param rpcKey
     * @return
     */
    protected HttpHeaders getHttpHeaders(HttpHeaders headers,Integer maxRetry,Boolean timeOutRetry,String rpcKey){
        // Config headers are built first and the inner markers are set afterwards, so a marker
        // overrides any same-named header coming from config.
        return initInnerParamsHeader(getHttpHeaders(headers),maxRetry,timeOutRetry,rpcKey);
    }

    /**
     * handler preHandle处理方法
     * @param url
     * @param uniqueServiceName
     * @param request
     * @param headers
     * @param restModel
     */
    protected void preHandle(final String url,final String uniqueServiceName,
                             final Object request, final HttpHeaders headers,final RestModel restModel){
        // The map is fetched on every call, so interceptors registered later still take part.
        Map<String, RestHandlerInterceptor> interceptors = RestInterceptorFactory.getRestInterceptor();
        // An interceptor runs when its model equals the given restModel or is ALL. A null
        // restModel would throw on equals, so callers must always pass one.
        if(!CollectionUtils.isEmpty(interceptors)){

            //处理指定协议的拦截器
            interceptors.entrySet().stream().filter(item -> restModel.equals(item.getValue().getModel()) ||
                            RestModel.ALL.equals(item.getValue().getModel()))
                    .forEach(item -> item.getValue().preHandle(url, uniqueServiceName, request,headers));
        }
    }

    /**
     * handler afterCompletion处理方法
     * @param url
     * @param uniqueServiceName
     * @param request
     * @param headers
     * @param restModel
     * @param response
     * @param <T>
     */
    protected <T> void afterCompletion(final String url,final String uniqueServiceName,
                                       final Object request, final HttpHeaders headers,final RestModel restModel,
                                       final T response){
        // Uses the same filter as preHandle, so the same interceptors that saw the request also
        // receive the response.
        Map<String, RestHandlerInterceptor> interceptors = RestInterceptorFactory.getRestInterceptor();
        if(!CollectionUtils.isEmpty(interceptors)){
            interceptors.entrySet().stream().filter(item -> restModel.equals(item.getValue().getModel()) ||
                            RestModel.ALL.equals(item.getValue().getModel()))
                    .forEach(item -> item.getValue().afterCompletion(url,uniqueServiceName,request, headers,response));
        }
    }
}
