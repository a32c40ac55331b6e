/*
 * Microservice version of the REST rpc client: the target service name is looked up through
 * QueryServiceClient. The lookup serves the inherited invoke overloads through getServiceName and
 * also doInvoke, which parses a JSON request, derives the keys and hands them to the deprecated
 * execute path. The other doInvoke overloads only default the headers to null or serialise a
 * params entity to JSON first.
 */
package com.zalmevel.framework.remote.client.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.entity.RestRpcParams;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.ribbon.balancer.QueryServiceClient;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;

import org.apache.dubbo.common.BaseServiceMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;

public class MicroservicesRestRpcClient extends AbstractRestRpcClient implements RestRpcClient {

    private static final Logger log = LoggerFactory.getLogger(MicroservicesRestRpcClient.class);
    public static final String BEAN_NAME = "weaverMicroservicesRestRpcClient";

    @Autowired
    private QueryServiceClient queryServiceClient;

    @Override
    protected String getServiceName(final String service, final String group, final String version, final String rpcKey,
                                    final HttpHeaders headers, final Object... arguments) {
        // Arguments are forwarded as given; doInvoke passes its parsed params object here in place
        // of call arguments.
        return queryServiceClient.queryServiceNameByInterface(service, group, version, rpcKey, headers, arguments);
    }

    /**Execute remote rpc calls
     * @param json
     * @param httpHeaders
     * @return
     */
    public String doInvoke(final String json, final HttpHeaders httpHeaders) {
        try {
            // Parsed into the framework's entity type, which is a different RestRpcParams from the
            // one accepted by the entity overloads below.
            final RestRpcParams restRpcParams = JSON.parseObject(json, RestRpcParams.class);
            final String rpcKey = RemoteRpcUtils.buildRpcKey(restRpcParams.getServiceName(), restRpcParams.getGroup(), restRpcParams.getVersion());
            // Dubbo's service key for the same coordinates; execute puts this one, not rpcKey,
            // into the headers.
            final String originalRpcKey = BaseServiceMetadata.buildServiceKey(restRpcParams.getServiceName(), restRpcParams.getGroup(), restRpcParams.getVersion());
            //query servicename
            final String serviceName = queryServiceClient.queryServiceNameByInterface(restRpcParams.getServiceName(), restRpcParams.getGroup(), restRpcParams.getVersion(), rpcKey, httpHeaders, restRpcParams);
            // The resolved name is logged only when rest rpc service logging is enabled.
            if (RestContextEnv.isRestRpcServiceLogEnabled()) {
                log.info("Rest rpc Service name [{}].", serviceName);
            }
            //Execute remote rpc calls
            return super.execute(serviceName, rpcKey, originalRpcKey, json, httpHeaders, restRpcParams);
        } catch (final Throwable ex) {
            // Rethrows unchanged; failures from execute are already logged and wrapped there.
            throw ex;
        }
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
        // Dates are written in ISO 8601 form before the JSON is parsed back as the other params
        // type.
        return this.doInvoke(this.toJson(restRpcParams, SerializerFeature.UseISO8601DateFormat), httpHeaders);
    }

    @Override
    protected BalancerStrategy getBalancerMode() {
        // Reports SERVICE_NAME as this client's balancer strategy.
        return BalancerStrategy.SERVICE_NAME;
    }
}
