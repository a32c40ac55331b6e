/*
 * Single-application version of the REST rpc client: no service lookup takes place. The rpcKey
 * itself serves as the service name, both in doInvoke and, through getServiceName, in the
 * inherited invoke overloads. doInvoke parses the JSON request, builds the framework and Dubbo
 * keys and passes them to the deprecated execute path.
 */
package com.zalmevel.framework.remote.client.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.entity.RestRpcParams;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;

import org.apache.dubbo.common.BaseServiceMetadata;
import org.springframework.http.HttpHeaders;

public class MonomerRestRpcClient extends AbstractRestRpcClient implements RestRpcClient {

    public static final String BEAN_NAME = "weaverMonomerRestRpcClient";

    /**
     * Execute remote rpc call
     *
     * @param json
     * @return
     */
    public String doInvoke(final String json, final HttpHeaders httpHeaders) {
        final RestRpcParams restRpcParams = JSON.parseObject(json, RestRpcParams.class);
        final String rpcKey = RemoteRpcUtils.buildRpcKey(restRpcParams.getServiceName(), restRpcParams.getGroup(),
                restRpcParams.getVersion());
        // Dubbo service key for the same coordinates, which execute puts in the headers instead of
        // rpcKey; rpcKey itself is passed twice below, as service name and as RestContext key.
        final String originalRpcKey = BaseServiceMetadata.buildServiceKey(restRpcParams.getServiceName(),
                restRpcParams.getGroup(), restRpcParams.getVersion());
        //Executing remote rpc calls
        return super.execute(rpcKey, rpcKey, originalRpcKey, json, httpHeaders, restRpcParams);
    }

    public String doInvoke(final String json) {
        return this.doInvoke(json, null);
    }

    public String doInvoke(final com.zalmevel.framework.remote.client.entity.RestRpcParams restRpcParams) {
        return this.doInvoke(restRpcParams, null);
    }

    /**
     * Execute the rest rpc call
     *
     * @param restRpcParams
     * @return
     */
    public String doInvoke(final com.zalmevel.framework.remote.client.entity.RestRpcParams restRpcParams,
                           final HttpHeaders httpHeaders) {
        // The entity is serialised with ISO 8601 dates and then parsed back by the JSON overload.
        return this.doInvoke(this.toJson(restRpcParams, SerializerFeature.UseISO8601DateFormat), httpHeaders);
    }

    @Override
    protected BalancerStrategy getBalancerMode() {
        // Reports INTERFACE as this client's balancer strategy.
        return BalancerStrategy.INTERFACE;
    }

    @Override
    protected String getServiceName(final String service, final String group, final String version, final String rpcKey,
                                    final HttpHeaders headers, final Object... arguments) {
        // Ignores the lookup inputs, so the URL target is the rpcKey built from service, group and
        // version.
        return rpcKey;
    }
}
