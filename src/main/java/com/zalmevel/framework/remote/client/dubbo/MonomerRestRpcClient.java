/*
 * Monolith counterpart of MicroservicesRestRpcClient. It parses the same RestRpcParams and derives
 * the same two keys but does no service-name lookup: rpcKey itself is used as the service part of
 * the URL.
 */
package com.zalmevel.framework.remote.client.dubbo;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.entity.RestRpcParams;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;

import org.apache.dubbo.common.BaseServiceMetadata;
import org.springframework.http.HttpHeaders;

/**
 * 基于RPC协议的rest实现（单体)
 */
public class MonomerRestRpcClient extends AbstractRestRpcClient implements RestRpcClient {

    public static final String BEAN_NAME = "weaverMonomerRestRpcClient";


    /**
     * 执行rest请求
     * @param json
     * @param httpHeaders
     * @return
     */
    @Override
    public String doInvoke(String json,HttpHeaders httpHeaders) {
        RestRpcParams restRpcParams = JSON.parseObject(json, RestRpcParams.class);
        String rpcKey = RemoteRpcUtils.buildRpcKey(restRpcParams.getServiceName(),restRpcParams.getGroup(),
                restRpcParams.getVersion());

        String originalRpcKey = BaseServiceMetadata.buildServiceKey(restRpcParams.getServiceName(),restRpcParams.getGroup(),
                restRpcParams.getVersion());

        // rpcKey is passed as both the service name and the context key, so URL building and the
        // RestContext lookup both use it.
        return super.execute(rpcKey,rpcKey,originalRpcKey,json,httpHeaders);
    }

    /**
     * 执行rest请求
     * @param json
     * @return
     */
    @Override
    public String doInvoke(String json) {
        // Null headers mean the configured defaults are used.
        return this.doInvoke(json,null);
    }

    /**
     * 获取路由策略
     * @return
     */
    @Override
    protected BalancerStrategy getBalancerMode() {

        // Monolith mode routes by interface.
        return BalancerStrategy.INTERFACE;
    }


}
