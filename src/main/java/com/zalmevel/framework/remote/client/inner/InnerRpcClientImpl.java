/*
 * Forwards Dubbo invocations over REST through AbstractRestRpc.doInvoke. In microservice mode the
 * provider's service name comes from Dubbo metadata and the URL is built from it. In monolith mode
 * a server list must already be pulled, and the call goes to a doInvoke path that ends with the
 * rpc key. Both modes copy the invocation into RpcParams and wrap the returned value as a
 * completed AsyncRpcResult, and getBalancerMode picks routing according to whether the register
 * centre is enabled.
 */
package com.zalmevel.framework.remote.client.inner;

import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient;
import com.zalmevel.framework.remote.client.dubbo.DubboInnerRpcClient;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.config.RemoteServiceConfig;
import com.zalmevel.framework.remote.entity.RpcParams;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;
import com.zalmevel.framework.remote.rpc.rest.AbstractRestRpc;
import com.zalmevel.framework.remote.utils.RestUtils;

import lombok.extern.slf4j.Slf4j;
import org.apache.dubbo.common.BaseServiceMetadata;
import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.RpcInvocation;

/**
 * 内部服务--RPC实现
 */
@Slf4j
public class InnerRpcClientImpl extends AbstractRestRpc implements DubboInnerRpcClient {

    public static final String BEAN_NAME = "innerRpcClientImpl";

    /**
     * 基于微服务执行远程调用
     *
     * @param invocation
     * @param type
     * @return
     */
    @Override
    public <T> AsyncRpcResult doInvokeOnMicroservice(Invocation invocation, Class<T> type) {
        // The cast assumes Dubbo passes an RpcInvocation; any other Invocation type throws
        // ClassCastException.
        RpcInvocation inv = (RpcInvocation) invocation;
        String group = BaseServiceMetadata.groupFromServiceKey(invocation.getTargetServiceUniqueName());
        String version = BaseServiceMetadata.versionFromServiceKey(invocation.getTargetServiceUniqueName());
        // Version 0.0.0 is treated as no version, so the metadata lookup and both keys are built
        // as unversioned.
        if ("0.0.0".equals(version)){
            version = null;
        }

        // Asks Dubbo metadata which application provides this interface, group and version, and
        // uses that name to build the URL.
        String serviceName = MetadataDubboClient.getServiceNameOfProvider(invocation.getServiceName(), group, version);

        String rpcKey = RemoteRpcUtils.buildRpcKey(invocation.getServiceName(), group,
                version);

        String originalRpcKey = BaseServiceMetadata.buildServiceKey(invocation.getServiceName(),group,version);

        // type is the expected class of the decoded return value. The same rpcKey both selects the
        // call settings and ends the URL.
        Object value = super.doInvoke(rpcKey, originalRpcKey, super.buildUrlByServiceName(serviceName,rpcKey), type,
                buildParams(inv), null);
        return AsyncRpcResult.newDefaultAsyncResult(value, null, invocation);
    }

    /**
     * 基于rpc协议执行远程调用(单体)
     * @param invocation
     * @param type
     * @param key
     * @return
     */
    @Override
    public <T> AsyncRpcResult doInvokeByRpcOnMonomer(final Invocation invocation,final Class<T> type,String key) {
        // Fails fast with the key in the message when no server list has been pulled, before any
        // request is built.
        if(!RemoteServiceConfig.isPullServerList()){
            throw new RpcException("Init Server List is Empty,Server,Service ["
                    +key+"] not found.");
        }
        RpcInvocation inv = (RpcInvocation) invocation;
        // The raw key is kept as the original key and the converted one is used for routing. A
        // null scheme is passed to URL building.
        String rpcKey = RemoteRpcUtils.convertRpcKey(key);
        Object value = super.doInvoke(rpcKey, key, RestUtils.buildProtocolUrl(rpcKey,
                "/sapi/framework/service/doInvoke/"+rpcKey, null,
                RestModel.REST_RPC),
                type, buildParams(inv), null);
        return AsyncRpcResult.newDefaultAsyncResult(value, null, invocation);
    }

    /**
     * Copies every field the remote side needs to rebuild the call, including attachments and
     * return types.
     */
    private RpcParams buildParams(final RpcInvocation inv){
        return RpcParams.builder().arguments(inv.getArguments())
                .methodName(inv.getMethodName())
                .parameterTypes(inv.getParameterTypes())
                .attachments(inv.getObjectAttachments())
                .protocolServiceKey(inv.getProtocolServiceKey()).serviceName(inv.getServiceName())
                .targetServiceUniqueName(inv.getTargetServiceUniqueName())
                .returnTypes(inv.getReturnTypes()).build();
    }


    @Override
    protected BalancerStrategy getBalancerMode() {
        //若注册中心开启
        if (null != RemoteServiceConfig.getRegisterCenterEnabled()
                    && RemoteServiceConfig.getRegisterCenterEnabled()){
            return BalancerStrategy.SERVICE_NAME;
        }
        return BalancerStrategy.INTERFACE;
    }
}
