/*
 * Handles a REST-RPC request in microservice mode. The JSON is parsed into RestRpcParams, two keys
 * are derived from service name, group and version, and QueryServiceClient resolves which service
 * hosts the interface. The call then goes through the inherited execute with the original JSON as
 * the body.
 */
package com.zalmevel.framework.remote.client.dubbo;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.config.LogPrintfConfig;
import com.zalmevel.framework.remote.entity.RestRpcParams;
import com.zalmevel.framework.remote.ribbon.balancer.QueryServiceClient;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;

import lombok.extern.slf4j.Slf4j;
import org.apache.dubbo.common.BaseServiceMetadata;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;

/**
 * 基于RPC协议的rest实现（微服务)
 */
@Slf4j
public class MicroservicesRestRpcClient extends  AbstractRestRpcClient implements RestRpcClient {

    public static final String BEAN_NAME = "weaverMicroservicesRestRpcClient";



    /**
     * Resolves the provider service name used as the host in the request URL.
     */
    @Autowired
    private QueryServiceClient queryServiceClient;

    /**
     * 执行rest请求
     * @param json
     * @param httpHeaders
     * @return
     */
    @Override
    public String doInvoke(String json,HttpHeaders httpHeaders) {
        try{
            RestRpcParams restRpcParams = JSON.parseObject(json, RestRpcParams.class);
            // rpcKey selects the RestContext and is what interceptors see, while originalRpcKey is
            // the Dubbo-style service key sent in the inner-rpc-key header.
            String rpcKey = RemoteRpcUtils.buildRpcKey(restRpcParams.getServiceName(),restRpcParams.getGroup(),
                    restRpcParams.getVersion());

            String originalRpcKey = BaseServiceMetadata.buildServiceKey(restRpcParams.getServiceName(),restRpcParams.getGroup(),
                    restRpcParams.getVersion());

            // All lookup inputs are passed along, including headers that may still be null at this
            // point.
            String serviceName = queryServiceClient.queryServiceNameByInterface(restRpcParams.getServiceName(),
                    restRpcParams.getGroup(),restRpcParams.getVersion(),rpcKey,httpHeaders,restRpcParams);

            if (LogPrintfConfig.isMicroserviceServiceName()) {
                log.info("Microservice rest rpc Query service name is [{}]",serviceName);
            }

            // The JSON is forwarded unchanged rather than re-serialized from restRpcParams; null
            // headers are replaced with the defaults inside execute.
            return super.execute(serviceName,rpcKey,originalRpcKey,json,httpHeaders);
        }catch (Throwable ex){
            // Exceptions propagate exactly as thrown, with no wrapping at this level.
            throw ex;
        }

    }

    /**
     * 执行rest请求
     * @param json
     * @return
     */
    @Override
    public String doInvoke(String json) {
       // Passes null headers, so the configured default headers are used.
       return this.doInvoke(json,null);
    }

    /**
     * 获取路由策略
     * @return
     */
    @Override
    protected BalancerStrategy getBalancerMode() {
        // Microservice mode routes by service name.
        return BalancerStrategy.SERVICE_NAME;
    }
}
