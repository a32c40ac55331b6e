/*
 * Serves a Dubbo invocation by forwarding it over REST through RestRpcClient rather than a Dubbo
 * protocol call. Group and version are parsed from the target service unique key, the current
 * RpcContext attachments are copied into HTTP headers, and the result is wrapped in a completed
 * AsyncRpcResult. restRpcClient is field-injected, so the instance only works as a Spring-managed
 * bean.
 */
package com.zalmevel.framework.remote.client.rpc.inner;

import com.zalmevel.framework.remote.client.dubbo.DubboInnerRpcClient;
import com.zalmevel.framework.remote.client.entity.RestRpcEntity;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.common.exception.RemoteException;

import org.apache.dubbo.common.BaseServiceMetadata;
import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;

public class InnerRpcClientImpl implements DubboInnerRpcClient {

    private static final Logger log = LoggerFactory.getLogger(InnerRpcClientImpl.class);

    public static final String BEAN_NAME = "innerRpcClientImpl";

    @Autowired
    private RestRpcClient restRpcClient;

    @Override
    public <T> AsyncRpcResult invoke(Invocation invocation, Class<T> type) {
        String group = BaseServiceMetadata.groupFromServiceKey(invocation.getTargetServiceUniqueName());
        String version = BaseServiceMetadata.versionFromServiceKey(invocation.getTargetServiceUniqueName());
        // [Metadata] Attention to the definition of default version
        if("0.0.0".equals(version)){
            // With a null version the REST entity is built without one, so a default-versioned
            // service is addressed like an unversioned one.
            version = null;
        }
        HttpHeaders headers = new HttpHeaders();
        // Attachments are read from the RpcContext of the current thread, so this must run on the
        // thread that received the call.
        RpcContext.getContext().getAttachments().forEach((k,v)->{
            headers.set(k,v);
        });
        RestRpcEntity restRpcEntity = RestRpcEntity.builder().group(group).service(invocation.getServiceName())
                .version(version).methodName(invocation.getMethodName()).headers(headers).build();
        Object result = null;
        try {
            result = restRpcClient.invoke(restRpcEntity,invocation.getParameterTypes(),invocation.getArguments());
        }catch (RemoteException ex){
            // Only the no-provider error code is translated into a Dubbo RpcException with the
            // forbidden code; any other RemoteException is rethrown unchanged.
            if(SystemStatus.REST_NO_PROVIDER.code().equals(ex.getErrorCode())){
                throw new RpcException(RpcException.FORBIDDEN_EXCEPTION,ex.getMessage());
            }

            throw ex;
        }

        return  AsyncRpcResult.newDefaultAsyncResult(result, null, invocation);
    }

}
