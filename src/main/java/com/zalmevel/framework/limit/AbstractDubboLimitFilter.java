/*
 * Provides a base for rate-limit filters that run as Dubbo provider filters. The Dubbo invoke
 * entry delegates straight to the subclass's doInvoke. The inherited servlet hook passes each HTTP
 * request down the chain untouched, so a subclass only implements the RPC side.
 */
package com.zalmevel.framework.limit;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

/**
 * The order sits just above Integer.MIN_VALUE, far below the 2147483540 used by
 * LimitCurrentDubboFilter.
 */
@Activate(group = "provider", order = Integer.MIN_VALUE + 80)
public abstract class AbstractDubboLimitFilter extends AbstractLimitFilter implements org.apache.dubbo.rpc.Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        return doInvoke(invoker, invocation);
    }

    public abstract Result doInvoke(Invoker<?> invoker, Invocation invocation) throws RpcException;
    
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        filterChain.doFilter(request, response);
    }
    
}
