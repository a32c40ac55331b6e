/*
 * Marked deprecated; this HTTP entry point receives a JSON-serialised RestRpcParams, hands it to
 * ExposeRpcRestService to run the call, and returns the result as a JSON string inside a
 * RemoteResponse. On failure it logs to both the class logger and the REST RPC provider log,
 * adding trace id, caller app name and instance ip from request headers. The error code and
 * message go back in the response instead of being thrown. Success is logged to the provider log
 * only in the finally block, guarded by a flag the catch blocks clear.
 */
package com.zalmevel.framework.remote.controller;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.remote.common.entity.RemoteResponse;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.entity.RestRpcParams;
import com.zalmevel.framework.remote.rest.rpc.ExposeRpcRestService;
import com.zalmevel.framework.remote.utils.LogUtils;
import com.zalmevel.framework.remote.utils.ReflectUtils;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * description: rpc rest controller
 *
 */
@RestController
@RequestMapping("/sapi/framework")
@Deprecated
public class RpcRestController {
    private static final Logger log = LoggerFactory.getLogger(RpcRestController.class);

    @Autowired
    private ExposeRpcRestService exposeRpcRestService;

    @PostMapping("/service/rpc/rest/handler")
    public RemoteResponse doInvoke(HttpServletRequest request, @RequestBody String params) {
        Object result = null;
        // Each catch block sets this to false, so the finally block, which still runs after a
        // catch returns, logs success only when no exception was thrown.
        boolean isRestRpcSuccess = true;
        RestRpcParams restRpcParams = null;
        try {
            restRpcParams = JSON.parseObject(params, RestRpcParams.class);
            result = exposeRpcRestService.doInvoke(restRpcParams);
        } catch (RemoteException rex) {
            String msg = LogUtils.formatProviderFailInfo(rex);
            // restRpcParams is still null when parsing itself fails, so the path is null then;
            // otherwise it is the service name, "#", and the mangled method name built from the
            // parameter type names.
            String path = null == restRpcParams ? null : restRpcParams.getServiceName() + "#" + ReflectUtils.mangleName(restRpcParams.getMethodName(), restRpcParams.getRestParameterTypes(), false);
            String extMsg = LogUtils.formatProviderFailInfo("Rest rpc", request.getHeader("rest-trace-id"), request.getHeader("app-name"), request.getHeader("rest-instance-ip"), path, msg);
            log.error(extMsg, rex);
            LogUtils.LOGGER_REST_RPC_PROVIDER.error(extMsg, rex);
            isRestRpcSuccess = false;
            // A RemoteException keeps its own error code, while any other exception reports
            // SYSTEM_FAIL's code; both go out through success() rather than as an HTTP error.
            return RemoteResponse.success(rex.getErrorCode(), msg);
        } catch (Exception ex) {
            String msg = LogUtils.formatProviderFailInfo(ex);
            String path = null == restRpcParams ? null : restRpcParams.getServiceName() + "#" + ReflectUtils.mangleName(restRpcParams.getMethodName(), restRpcParams.getRestParameterTypes(), false);
            String extMsg = LogUtils.formatProviderFailInfo("Rest rpc", request.getHeader("rest-trace-id"), request.getHeader("app-name"), request.getHeader("rest-instance-ip"), path, msg);
            log.error(extMsg, ex);
            LogUtils.LOGGER_REST_RPC_PROVIDER.error(extMsg, ex);
            isRestRpcSuccess = false;
            return RemoteResponse.success(SystemStatus.SYSTEM_FAIL.code(), msg);
        } finally {
            if (isRestRpcSuccess) {
                LogUtils.LOGGER_REST_RPC_PROVIDER.info(LogUtils.formatProviderSuccessInfo("Rest rpc", request.getHeader("rest-trace-id"), request.getHeader("app-name"), request.getHeader("rest-instance-ip"),
                        null == restRpcParams ? null : restRpcParams.getServiceName() + "#" + restRpcParams.getMethodName()));
            }
        }
        // The result is serialised here, so the response data is a JSON string rather than the raw
        // object.
        return RemoteResponse.success(JSON.toJSONString(result));
    }


}
