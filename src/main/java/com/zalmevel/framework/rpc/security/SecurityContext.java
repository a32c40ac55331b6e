package com.zalmevel.framework.rpc.security;

import org.apache.dubbo.rpc.RpcContext;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

@Configuration
@RefreshScope
public class SecurityContext {
    private static String rpcToken;

    /**
     * Spring injects through this instance setter, which writes the static field so the static
     * helpers can read it. A missing property gives an empty string.
     */
    @Value("${weaver.security.rpc.token:}")
    public void setRpcToken(String token) {
        rpcToken = token;
    }

    /**
     * The helpers are static and never touch this refresh-scoped bean, so nothing would rebuild it after a
     * refresh: this call through the scope rebuilds it and the setter takes the refreshed token.
     */
    @EventListener(RefreshScopeRefreshedEvent.class)
    public void onRefreshed() {
    }

    /**
     * Caller and callee must use this same attachment key.
     */
    public static final String KEY_RPC_TOKEN = "security_inner_api_token";

    /**
     * 内部的 Dubbo 通信安全校验 TOKEN
     */
    public static String getInnerApiToken() {
        return RpcContext.getContext().getAttachment(KEY_RPC_TOKEN);
    }

    public static void removeInnerApiToken() {
        RpcContext.getContext().removeAttachment(KEY_RPC_TOKEN);
    }

    public static void setInnerApiToken() {
        // 将配置中的token填入,若无配置参数,则默认传递""
        RpcContext.getContext().setAttachment(KEY_RPC_TOKEN, rpcToken);
    }

    public static String getInnerApiTokenFromServer() {
        return rpcToken;
    }

}
