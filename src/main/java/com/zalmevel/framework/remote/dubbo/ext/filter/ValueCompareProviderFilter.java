/*
 * Provider-side filter that compares the employeeId attachment sent by the caller with the value
 * TenantRpcContext reports after the call has run. It reads the attachment before invoking. In a
 * finally block it logs at info level when both values are non-empty and differ. The invocation's
 * result or exception passes through untouched.
 */
package com.zalmevel.framework.remote.dubbo.ext.filter;

import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用来校验当前RPC客户端传递过来的 EmployeeId，与dubbo服务本地的 EmployeeId 是否相同
 *
 */
@Activate(group = "provider", order = -8002)
public class ValueCompareProviderFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(ValueCompareProviderFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        // Starts as empty so the finally block has a value even if reading the attachment throws.
        String employeeId = "";
        try {
            employeeId = RpcContext.getContext().getAttachment("employeeId");
            return invoker.invoke(invocation);
        } finally {
            // Read after the invocation, so it reflects whatever the provider code left in
            // TenantRpcContext.
            String outEmployeeId = TenantRpcContext.getEmployeeId();
            // If either value is null or empty, the comparison is skipped and nothing is logged.
            if (StringUtils.isNotEmpty(outEmployeeId) && StringUtils.isNotEmpty(employeeId)) {
                boolean check = outEmployeeId.equals(employeeId);
                if (check == false) {
                    log.info("Rpc 透传 employeeId 值存在数据问题请联系王五核查.透传值为:[{}],TenantRpcContext.getEmployeeId 值为:[{}],dubbo api:[{}]"
                            , employeeId, TenantRpcContext.getEmployeeId(), invocation.getTargetServiceUniqueName() + "." + invocation.getMethodName());
                }
            }
        }
    }
}
