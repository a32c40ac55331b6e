/*
 * Logs each framework-client request served by this application once the filter chain completes,
 * choosing the RPC or plain REST provider logger from the rest-mode header, and passes all other
 * requests through untouched.
 */
package com.zalmevel.framework.remote.rest.filter;

import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.env.RestApplicationEnv;
import com.zalmevel.framework.remote.utils.LogUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 服务提供方: 对框架客户端(RestClient/RestRpcClient, 带 rest-mode 请求头)发来的请求, 在响应后记录提供方日志
 * 开关 weaver.framework.log.server.enabled, 失败时记录异常后原样抛出
 */
public class RestResponseFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String restMode = request.getHeader("rest-mode");
        // Requests without rest-mode, or with provider logging switched off, skip all logging.
        if (null == restMode || !RestApplicationEnv.isPrintfServerLog()) {
            filterChain.doFilter(request, response);
            return;
        }
        // Only the exact REST_RPC value selects the RPC logger; any other non-null mode is logged
        // as plain REST.
        boolean restRpc = RestModel.REST_RPC.name().equals(restMode);
        Logger logger = restRpc ? LogUtils.LOGGER_REST_RPC_PROVIDER : LogUtils.LOGGER_REST_PROVIDER;
        String prefix = restRpc ? "Rest rpc" : "Rest";
        String traceId = request.getHeader("rest-trace-id");
        String consumerName = request.getHeader("app-name");
        String consumerIp = request.getHeader("rest-instance-ip");
        try {
            filterChain.doFilter(request, response);
            // Logged after the chain returns, so errors the application turns into a status, such
            // as a 500, land here with that status.
            logger.info(LogUtils.formatProviderSuccessInfo(prefix, traceId, consumerName, consumerIp, request.getRequestURI())
                    + " & status[" + response.getStatus() + "]");
        } catch (IOException | ServletException | RuntimeException ex) {
            logger.error(LogUtils.formatProviderFailInfo(prefix, traceId, consumerName, consumerIp, request.getRequestURI(),
                    LogUtils.formatProviderFailInfo(ex)));
            // The same exception is rethrown unchanged; Errors are not caught and so are not
            // logged.
            throw ex;
        }
    }
}
