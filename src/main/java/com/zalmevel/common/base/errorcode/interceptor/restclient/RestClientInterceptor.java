/*
 * REST client hook that carries error codes across HTTP calls. Before a request it strips nine
 * error-related header names, so stale values cannot be taken for a new error. After the response
 * it moves the callee's error code into the Dubbo RPC context attachment outErrorCode. It takes
 * that code from a WeaResult body when present and otherwise rebuilds it from the response
 * headers. Both hooks do nothing unless monitor-flow mode is on, or error codes and SAPI support
 * are on for an app not on the blacklist.
 */
package com.zalmevel.common.base.errorcode.interceptor.restclient;

import com.zalmevel.common.base.entity.result.WeaResult;
import com.zalmevel.common.base.errorcode.config.ErrorCodeConfig;
import com.zalmevel.common.base.errorcode.domain.OutErrorCode;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.client.rest.interceptor.RestHandlerInterceptor;

import java.util.Objects;

import org.apache.dubbo.rpc.RpcContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * rest 传递错误码
 */
@Component
@Order
public class RestClientInterceptor implements RestHandlerInterceptor {

    private final static Logger log = LoggerFactory.getLogger(RestClientInterceptor.class);

    @Autowired
    private ErrorCodeConfig errorCodeConfig;

    /**
     * 发起调用请求之前删掉 headers 中与错误相关的属性，以免遗留导致判断逻辑混乱
     *
     * @param path              请求的路径
     * @param uniqueServiceName 方法的唯一命
     * @param requestObj        请求参数
     * @param httpHeaders       putHeader对象
     */
    @Override
    public void preHandle(String path, String uniqueServiceName, Object requestObj, HttpHeaders httpHeaders) {
        // This is the negation of the enable rule, and a missing config also turns the hook off.
        if (errorCodeConfig == null
                || (!errorCodeConfig.isMonitorFlow() && (!errorCodeConfig.isErrorCodeOpen()
                || !errorCodeConfig.isOpenSapi() || errorCodeConfig
                .isAppNameInBlackList()))) {
            return;
        }

        if (httpHeaders == null) {
            log.warn("remove errcode failed because header is null");
            return;
        }

        // 移除
        httpHeaders.remove("error_code");
        httpHeaders.remove("error_code_name");
        httpHeaders.remove("domain");
        httpHeaders.remove("ip");
        httpHeaders.remove("error_class");
        httpHeaders.remove("path");
        httpHeaders.remove("line_num");
        httpHeaders.remove("error_context");
        httpHeaders.remove("error_message");
    }

    /**
     * 调用返回完毕之后在返回值填充错误码信息
     *
     * @param path              请求的路径
     * @param uniqueServiceName 方法的唯一命
     * @param requestObj        请求参数
     * @param httpHeaders       httpHeaders对象
     * @param responseObj       返回对象
     */
    @Override
    public <T> void afterCompletion(String path, String uniqueServiceName, Object requestObj, HttpHeaders httpHeaders, T responseObj) {
        if (errorCodeConfig == null
                || (!errorCodeConfig.isMonitorFlow() && (!errorCodeConfig.isErrorCodeOpen()
                || !errorCodeConfig.isOpenSapi() || errorCodeConfig
                .isAppNameInBlackList()))) {
            return;
        }

        RpcContext rpcContext = RpcContext.getContext();

        if (rpcContext == null) {
            log.warn("read errcode failed because rpc context is null");
            return;
        }

        // 填充返回值中的异常信息
        if (responseObj instanceof WeaResult && (((WeaResult<?>) responseObj).getOutErrorCode() != null)) {
            OutErrorCode outErrorCode = ((WeaResult<?>) responseObj).getOutErrorCode();
            rpcContext.setAttachment("outErrorCode", outErrorCode);
            return;
        }

        if (httpHeaders == null) {
            log.warn("read errcode failed because header is null");
            return;
        }

        // 错误信息为空，不做赋值
        if (!httpHeaders.containsKey("error_code")) {
            return;
        }
        try {
            OutErrorCode outErrorCode = new OutErrorCode();
            outErrorCode.setName(httpHeaders.getFirst("error_code_name"));
            outErrorCode.setCode(httpHeaders.getFirst("error_code"));
            // line_num is required here. A missing header makes requireNonNull throw and a
            // non-numeric value makes parseInt throw, e.g. "42" gives 42 but "" fails. Either way
            // the catch below logs it and no code is attached.
            outErrorCode.setErrorLineNum(Integer.parseInt(Objects.requireNonNull(httpHeaders.getFirst("line_num"))));
            outErrorCode.setErrorClassName(httpHeaders.getFirst("error_class"));
            outErrorCode.setErrorClassPath(httpHeaders.getFirst("path"));
            outErrorCode.setErrorDomain(httpHeaders.getFirst("domain"));
            outErrorCode.setIp(httpHeaders.getFirst("ip"));
            // Only seven headers are copied. error_context and error_message are stripped in
            // preHandle but not read back here.
            rpcContext.setAttachment("outErrorCode", outErrorCode);
        } catch (Throwable e) {
            // Only the message is logged, without the stack trace.
            log.error("rest client interceptor set err code to rpc context is error, cause by [{}]", e.getMessage());
        }
    }


    @Override
    public RestModel getModel() {
        return RestModel.ALL;
    }
}
