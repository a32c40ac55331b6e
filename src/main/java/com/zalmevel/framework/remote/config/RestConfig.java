/*
 * Builds a new HttpHeaders object for outgoing REST calls on each call. One set is the fixed JSON
 * content headers plus the application name; the other copies tenant, employee, time zone and
 * internal token values from the current RPC and security contexts.
 */
package com.zalmevel.framework.remote.config;

import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;
import com.zalmevel.framework.rpc.security.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;

/**
 * rest client content config
 * Content-Type use application/json;charset=UTF-8
 * Accept use application/json
 */
public class RestConfig {

    /**
     * get default headers
     * @return
     */
    public static HttpHeaders getDefaultHttpHeaders() {
        HttpHeaders headers = new HttpHeaders();

        // The content headers are fixed strings and do not depend on any configuration.
        headers.set(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");
        headers.set(HttpHeaders.ACCEPT, "application/json");

        // isNotBlank leaves out null, empty and whitespace-only names, so App-name is only sent
        // when a real name was set.
        if(StringUtils.isNotBlank(RemoteServiceConfig.getApplicationName()))
            headers.set("App-name",RemoteServiceConfig.getApplicationName());

        return headers;
    }

    /**
     * 设置业务相关的header信息
     * @return
     */
    public static HttpHeaders getBusinessHttpHeaders() {
        HttpHeaders headers = new HttpHeaders();
        // isNotEmpty leaves out only null and "", so a whitespace value is still sent, unlike the
        // blank check used for App-name.
        if (StringUtils.isNotEmpty(TenantRpcContext.getTenantKey())) {
            headers.set("tenantKey",TenantRpcContext.getTenantKey());
        }
        if (StringUtils.isNotEmpty(TenantRpcContext.getEmployeeId())) {
            headers.set("employeeId",TenantRpcContext.getEmployeeId());
        }
        if (StringUtils.isNotEmpty(TenantRpcContext.getTimeZone())) {
            headers.set("timeZone",TenantRpcContext.getTimeZone());
        }
        if (StringUtils.isNotEmpty(SecurityContext.getInnerApiTokenFromServer())) {
            headers.set("security_inner_api_token",SecurityContext.getInnerApiTokenFromServer());
        }
        // If no context value is present, the result is an empty header set, never null.
        return headers;
    }

}
