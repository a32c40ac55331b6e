/*
 * Routes an inner Dubbo invocation in two stages. It first tries a local provider when the
 * converted key is registered and remote-first is off. A call the local stage does not finish goes
 * to the microservice client when the registry center is enabled, or to the monomer RPC client
 * otherwise. A local failure other than not-found is thrown and never falls back to remote.
 */
package com.zalmevel.framework.remote.client.inner;

import com.zalmevel.framework.common.constant.RegisterMode;
import com.zalmevel.framework.remote.client.dubbo.DubboInnerLocalClient;
import com.zalmevel.framework.remote.client.dubbo.DubboInnerRpcClient;
import com.zalmevel.framework.remote.client.dubbo.DubboInnerServiceClient;
import com.zalmevel.framework.remote.client.entity.DubboInnerClientRes;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.config.RemoteServiceConfig;

import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.RpcInvocation;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 内部服务--对外服务(入口)
 */
public class DubboInnerServiceImpl implements DubboInnerServiceClient {

    public static final String BEAN_NAME = "dubboInnerServiceImpl";

    @Autowired
    private DubboInnerLocalClient dubboInnerLocalClient;

    @Autowired
    private DubboInnerRpcClient dubboInnerRpcClient;

    @Override
    public <T> AsyncRpcResult doInnerInvoke(Invocation invocation, Class<T> type) {
        // res stays null when no local attempt is made, and the later checks treat that like
        // not-found.
        DubboInnerClientRes res = null;
        RpcInvocation inv = (RpcInvocation)invocation;
        String uniqueKey = inv.getTargetServiceUniqueName();

        // A local call is tried only when the converted key is registered locally and remote-first
        // is off.
        if (RemoteRpcUtils.isExistRpcKey(RemoteRpcUtils.convertRpcKey(uniqueKey)) && !RemoteServiceConfig.getRemoteFirst()){
            res = dubboInnerLocalClient.doInvoke(invocation,uniqueKey);
        }
        //本地调用失败时抛出异常
        if (null != res && !res.isSuccess() && !res.isNotFind()){
            // Rethrown at once, so a provider that was found but failed is not retried remotely.
            throw new RpcException(res.getEx());
        }

        if (null != res && !res.isNotFind()){
            // After the previous check, any non-null, found result here is a success.
            return res.getResult();
        }
        //若注册中心开启
        if (null != RemoteServiceConfig.getRegisterCenterEnabled() && RemoteServiceConfig.getRegisterCenterEnabled()){
            // The null check just above avoids unboxing a null Boolean. With the registry on, only
            // RegisterMode.isNone() leads to a microservice call. Every other mode returns null to
            // the caller.
            if (RegisterMode.isNone()){
               return dubboInnerRpcClient.doInvokeOnMicroservice(invocation,type);
            }else {
                return null;
            }
        }else {
            // A disabled or unset registry center uses the monomer RPC path, which also receives
            // the service unique key.
            return dubboInnerRpcClient.doInvokeByRpcOnMonomer(invocation,type,uniqueKey);
        }
    }
}
