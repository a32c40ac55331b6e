/*
 * Runs one REST-RPC call: it POSTs the request string to a fixed handler path on the resolved
 * service, checks the wrapped RemoteResponse and returns its result as a string. The steps run in
 * this order: URL, RestContext, headers, preHandle, exchange. afterCompletion is reached only
 * after a non-null response with a success code.
 */
package com.zalmevel.framework.remote.client.dubbo;

import com.zalmevel.framework.remote.client.AbstractRestModelSupport;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.common.entity.RemoteResponse;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.config.RemoteServiceConfig;
import com.zalmevel.framework.remote.rest.RestContext;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * 抽象rest调用
 */
public abstract class AbstractRestRpcClient extends AbstractRestModelSupport {

    /**
     * 执行方法,并返回结果
     * @param serviceName
     * @param rpcKey
     * @param originalRpcKey
     * @param request
     * @param httpHeaders
     * @return
     */
    protected String execute(final String serviceName,final String rpcKey,final String originalRpcKey,
                             final String request, HttpHeaders httpHeaders){
        RemoteResponse response = null;
        String url = null;
        try {

            // The handler path is fixed and the scheme comes from RemoteServiceConfig; only the
            // service name varies between callers.
            url =  super.buildUrl(serviceName,"/sapi/framework/service/rpc/rest/" +
                            "handler", RemoteServiceConfig.getScheme(),
                    RestModel.REST_RPC);

            // The RestContext looked up by rpcKey supplies the retry settings and the
            // RestTemplate. originalRpcKey, not rpcKey, goes into the inner-rpc-key header.
            RestContext restContext = super.getRestContextByRpc(rpcKey);
            httpHeaders = super.getHttpHeaders(httpHeaders,restContext.getMaxRetry(),
                    restContext.getTimeOutRetry(),originalRpcKey);

            //执行preHandler方法
            super.preHandle(url,rpcKey,request,httpHeaders,RestModel.REST_RPC);

            response = restContext.getRestTemplate()
                    .exchange(url,HttpMethod.POST,super.buildHttpEntity(httpHeaders,request),RemoteResponse.class)
                    .getBody();
        } catch (Throwable ex) {
            // Any failure inside the try, whether in URL building, the context lookup, an
            // interceptor or the exchange, is wrapped with its context. url is still null here if
            // URL building itself failed.
            throw new RemoteException("Rest rpc execute is fail,url->["+url+"],uniqueServiceName->["+rpcKey+"],request->["+
                    request+"],headers->["+httpHeaders+"],errorMsg->["+ex.getMessage()+"]",ex);
        }
        // This check sits outside the try, so a null body surfaces as a plain RuntimeException
        // rather than a RemoteException.
        if (null == response){
            throw new RuntimeException("Rest rpc postForObject response is null");
        }
        // A non-success code becomes a RemoteException that carries the remote code and message,
        // and afterCompletion is skipped.
        if (!SystemStatus.SUCCESS.code().equals(response.getCode())){
            throw new RemoteException(response.getCode(),"code -> [" + response.getCode() + "],"
                    +"errMsg -> ["+ response.getMessage()+"]");
        }

        // The result is cast to String, so a non-string result throws ClassCastException here,
        // before the interceptors' afterCompletion runs.
        String result = (String) response.getResult();

        //afterCompletion
        super.afterCompletion(url,rpcKey,request,httpHeaders,RestModel.REST_RPC,result);
        return result;
    }


}
