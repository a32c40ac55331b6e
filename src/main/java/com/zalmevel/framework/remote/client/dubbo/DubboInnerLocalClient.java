/*
 * Contract for running a Dubbo Invocation locally under a key, with the outcome returned as a
 * DubboInnerClientRes.
 */
package com.zalmevel.framework.remote.client.dubbo;

import com.zalmevel.framework.remote.client.entity.DubboInnerClientRes;

import org.apache.dubbo.rpc.Invocation;

public interface DubboInnerLocalClient {

    DubboInnerClientRes doInvoke(Invocation invocation, String key);
}
