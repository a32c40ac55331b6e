/*
 * Builds the HTTP headers attached to outgoing remote calls. getDefaultHttpHeaders fills the given
 * header set, or a fresh one, with content negotiation for REST mode, application name, trace id,
 * mode name, method digest and local IP. getBusinessHttpHeaders returns a new set with tenant,
 * user, time zone, language and inner API token values taken from thread contexts, plus route
 * headers. Any key already present in the outer headers is skipped. In REST_RPC mode it adds three
 * more values, each read from a context whose failure is logged and ignored.
 */
package com.zalmevel.framework.remote.rest;

import com.zalmevel.common.cas.context.BasicCommonContext;
import com.zalmevel.framework.lang.LangContext;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.utils.RestUtils;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;
import com.zalmevel.framework.rpc.security.SecurityContext;
import com.zalmevel.framework.servicegovernance.filter.ServiceRouteThreadLocal;
import com.zalmevel.util.TraceIdUtil;
import com.zalmevel.workflow.common.context.ModuleThreadContext;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.rpc.RpcContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.util.CollectionUtils;

public class DefaultRestHeader {

    private static final Logger log = LoggerFactory.getLogger(DefaultRestHeader.class);

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String ACCEPT = "Accept";


    /**
     * 获取headers
     *
     * @param headers
     * @return
     */
    public static HttpHeaders getDefaultHttpHeaders(RestModel restModel, HttpHeaders headers, String md5Method) {

        // A null or empty header set is replaced by a new one, so callers must use the returned
        // object rather than assume their argument was filled.
        if (ObjectUtils.isEmpty(headers)) {
            headers = new HttpHeaders();
        }

        // Content-Type and Accept are set together only for REST mode and only when the caller
        // gave no Content-Type. A caller-set Content-Type therefore also leaves Accept untouched.
        if (RestModel.REST.equals(restModel) && !headers.containsKey(CONTENT_TYPE)) {
            headers.set(CONTENT_TYPE, "application/json;charset=UTF-8");
            // 告诉服务器接收json格式返回
            headers.set(ACCEPT, "application/json");
        }

        // set replaces any existing value, so from here on these framework values override
        // whatever the caller put under the same names.
        if (StringUtils.isNotBlank(RestContextEnv.getApplicationName())) {
            headers.set("app-name", RestContextEnv.getApplicationName());
        }
        if (StringUtils.isNotBlank(RestContextEnv.getRestTraceId())) {
            headers.set("rest-trace-id", RestContextEnv.getRestTraceId());

        }
        // restModel may be null. In that case no rest-mode header is sent, and the REST content
        // headers above are skipped too.
        if (null != restModel) {
            headers.set("rest-mode", restModel.name());
        }

        if(StringUtils.isNotBlank(md5Method)) {
            headers.set("w.f.method_md5", md5Method);
        }
        // 透传本地ip
        headers.set("rest-instance-ip", RestUtils.getLocalHost());
        return headers;
    }

    /**
     * 需要透传用户/租户/判断模块信息
     * @param restModel
     * @return
     */
    public static HttpHeaders getBusinessHttpHeaders(RestModel restModel,HttpHeaders outerHeaders) {
        HttpHeaders headers = new HttpHeaders();
        // Each context value is copied only when it is non-empty and the outer headers hold no
        // entry, or an empty list, under that key. For example, if outerHeaders already has
        // tenantKey, the thread's tenant key is not added here.
        if (StringUtils.isNotEmpty(TenantRpcContext.getTenantKey())
                && CollectionUtils.isEmpty(outerHeaders.get("tenantKey"))) {
            headers.set("tenantKey", TenantRpcContext.getTenantKey());
        }

        if (StringUtils.isNotEmpty(TenantRpcContext.getEmployeeId()) && CollectionUtils.isEmpty(outerHeaders.get("employeeId"))) {
            headers.set("employeeId", TenantRpcContext.getEmployeeId());
        }

        if (StringUtils.isNotEmpty(TenantRpcContext.getTimeZone())
                && CollectionUtils.isEmpty(outerHeaders.get("timeZone"))) {
            headers.set("timeZone", TenantRpcContext.getTimeZone());
        }

        if (StringUtils.isNotEmpty(LangContext.getLangType())
                && CollectionUtils.isEmpty(outerHeaders.get("Langtype"))) {
            headers.set("Langtype", LangContext.getLangType());
        }

        if (StringUtils.isNotEmpty(SecurityContext.getInnerApiTokenFromServer())
                && CollectionUtils.isEmpty(outerHeaders.get("security_inner_api_token"))) {
            headers.set("security_inner_api_token", SecurityContext.getInnerApiTokenFromServer());
        }

        //灰度的流量以及流量染色
        HttpHeaders routeHeader = ServiceRouteThreadLocal.getHeaders();
        // Route headers are appended without the outerHeaders check, so they are added even when
        // the outer headers already carry the same key.
        if (null != routeHeader && !routeHeader.isEmpty()) {
            headers.addAll(routeHeader);
        }

        // These three values are sent only in REST_RPC mode. Each helper catches any Throwable
        // from its context and logs it, so a failing context drops that one header instead of
        // failing the call.
        if (RestModel.REST_RPC.equals(restModel)) {
            setEnableTrans(headers);
            setWorkFlowModuleType(headers);
            setEsbTraceId(headers);
        }

        return headers;
    }

    /**
     * Prefers the value from BasicCommonContext. It falls back to the Dubbo RpcContext attachment
     * when that value is missing or empty, or when its lookup threw.
     */
    private static void setEnableTrans(HttpHeaders headers){
        String enableTrans = "";
        try {
            BasicCommonContext.BasicCommonInfo basicCommonInfo = BasicCommonContext.getBasicCommonInfo();
            if(null != basicCommonInfo){
                enableTrans = basicCommonInfo.getEnableTrans();
            }
        }catch (Throwable ex){
            log.error("Rest rpc 透传 BasicCommonContext.getBasicCommonInfo().getEnableTrans() failed",ex);
        }

        if(StringUtils.isEmpty(enableTrans)){
            enableTrans = RpcContext.getContext().getAttachment("enableTrans");
        }

        // A null attachment also counts as empty, so enableTrans is only sent when one of the two
        // sources gave text.
        if (StringUtils.isNotEmpty(enableTrans)){
            headers.set("enableTrans",enableTrans);
        }

    }

    private static void  setWorkFlowModuleType (HttpHeaders headers){
        String currentModuleType = "";
        try {
            currentModuleType = ModuleThreadContext.getCurrentModuleType();
        }catch (Throwable ex){
            log.error("Rest rpc 透传  ModuleThreadContext.getCurrentModuleType()  failed，请联系 workflow 项目组",ex);
        }
        if (StringUtils.isNotEmpty(currentModuleType)){
            headers.set("workflowModuleType",currentModuleType);
        }
    }

    /**
     * A failed or empty trace id lookup leaves esb_trace unset.
     */
    private static void setEsbTraceId(HttpHeaders headers){
        String esbTraceId = "";
        try {
            esbTraceId = TraceIdUtil.getTraceId();
        }catch (Throwable ex){
            log.error("Rest rpc 透传 TraceIdUtil.getTraceId() failed",ex);
        }
        if(StringUtils.isNotEmpty(esbTraceId)){
            headers.set("esb_trace",esbTraceId);
        }
    }

}
