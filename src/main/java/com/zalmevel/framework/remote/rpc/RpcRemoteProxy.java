/*
 * Builds a client-side proxy for serviceType whose method calls are sent over HTTP through
 * JsonRestProxyFactoryBean, using the given RestTemplate, URL and headers.
 */
package com.zalmevel.framework.remote.rpc;

import com.zalmevel.framework.remote.rest.rpc.protocol.http.jsonrpc.JsonRestProxyFactoryBean;

import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

/**
 * RPC远程代理动态代理
 * @packagename: com.zalmevel.framework.remote.rpc
 */
public class RpcRemoteProxy {

    /**
     * 调用代理
     *
     * @param serviceType  请求类型
     * @param url          请求Url
     * @param headers      请求头
     * @param restTemplate 请求上下文
     * @return
     */
    public <T> T invoke(final Class<T> serviceType, String url, HttpHeaders headers, RestTemplate restTemplate) {
        // A new factory bean is made on each call, so proxies are never reused between
        // invocations.
        JsonRestProxyFactoryBean<T> jsonRestProxyFactoryBean = new JsonRestProxyFactoryBean<T>();
        jsonRestProxyFactoryBean.setRestTemplate(restTemplate);
        // toSingleValueMap keeps only the first value of each header, so repeated headers lose
        // their later values.
        jsonRestProxyFactoryBean.setExtraHttpHeaders(headers.toSingleValueMap());
        jsonRestProxyFactoryBean.setServiceUrl(url);
        jsonRestProxyFactoryBean.setServiceInterface(serviceType);
        // Called after all four setters and before getObject, so the proxy is produced from the
        // values set above.
        jsonRestProxyFactoryBean.afterPropertiesSet();
        return jsonRestProxyFactoryBean.getObject();
    }
}
