/*
 * Tracks each outgoing Dubbo call as an in-flight request in ServiceRequestAPI for the length of
 * the invoke, keyed by a thread-prefixed random id.
 */
package com.zalmevel.framework.shutdown.filter;

import com.zalmevel.framework.shutdown.ServiceRequestAPI;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

/**
 * Runs for consumer-side calls only.
 */
@Activate(group = "consumer", order = 2147483447)
public class ServiceRequestDubboFilter implements Filter {
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        String interfaceName = invocation.getServiceName();
        String uuid = ServiceRequestAPI.randomUUID(Thread.currentThread().getId());
        // The call is registered only when the switch is on; no path filtering applies to Dubbo
        // calls.
        add(uuid, interfaceName);
        Result result = null;
        try {
            result = invoker.invoke(invocation);
        } finally {
            // finally removes the entry even when invoke throws; the exception then propagates and
            // no result is returned.
            remove(uuid);
        }
        return result;
    }

    private void add(String uuid, String interfaceName) {
        if (ServiceRequestAPI.isAvailable()) {
            ServiceRequestAPI.add(uuid, "dubbo", interfaceName);
        }
    }

    private void remove(String uuid) {
        ServiceRequestAPI.remove(uuid);
    }
}
