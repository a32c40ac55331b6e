/*
 * Chooses between a local provider and a remote call for an inner Dubbo invocation, with the same
 * local checks as the other inner service entry. Here remote-first comes from RestContextEnv, and
 * any call that is not finished locally goes through a single dubboInnerRpcClient.invoke. There is
 * no registry-center branch.
 */
package com.zalmevel.framework.remote.client.rpc.inner;

import com.zalmevel.framework.remote.client.dubbo.DubboInnerLocalClient;
import com.zalmevel.framework.remote.client.dubbo.DubboInnerRpcClient;
import com.zalmevel.framework.remote.client.dubbo.DubboInnerServiceClient;
import com.zalmevel.framework.remote.client.entity.DubboInnerClientRes;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.env.RestContextEnv;

import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.RpcInvocation;
import org.springframework.beans.factory.annotation.Autowired;

public class  DubboInnerServiceImpl implements DubboInnerServiceClient {

    public static final String BEAN_NAME = "dubboInnerServiceImpl";

    @Autowired
    private  DubboInnerLocalClient dubboInnerLocalClient;

    @Autowired
    private DubboInnerRpcClient dubboInnerRpcClient;

/**
 * 由于当前实现可能得用方案为Rest 模式下本地Provider远程调用
 * 所以需要做本地-》远程调用方式选择
*/
    @Override
    public <T>AsyncRpcResult doInnerInvoke(Invocation invocation, Class<T> type) {

        DubboInnerClientRes res = null;
        RpcInvocation inv = (RpcInvocation) invocation;
        String uniqueKey = inv.getTargetServiceUniqueName();

        // Local dispatch happens only when the converted key is registered and remote-first
        // control is off; otherwise res stays null and the call goes remote.
        if(RemoteRpcUtils.isExistRpcKey(RemoteRpcUtils.convertRpcKey(uniqueKey)) && !RestContextEnv.isFirstRemoteControl()){
            res = dubboInnerLocalClient.doInvoke(invocation, uniqueKey);
        }

        // 本地调用有异常
        if(null != res && !res.isSuccess() && !res.isNotFind()){
            // A local failure that is not not-found is wrapped and thrown, with no remote retry.
            throw new RpcException(res.getEx());
        }
        // 本地调用成功
        if(null != res && !res.isNotFind()){
            // A non-null, found result here must be a success, because failures were thrown above.
            return res.getResult();
        }

        // Reached when no local attempt was made or the local client reported not found.
        return dubboInnerRpcClient.invoke(invocation,type);
    }



}
