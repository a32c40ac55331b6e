/*
 * Post-processes response bodies of com.zalmevel controllers and runs first among response advices
 * because of its lowest order value. supports decides from ErrorCodeConfig whether the advice
 * applies at all. beforeBodyWrite reads the OutErrorCode stored for the current thread and, if one
 * exists, writes it into response headers and possibly into a WeaResult body. It then applies any
 * HTTP status that ErrControllerGlobalExceptionHandler put in its thread-local. The finally block
 * always clears both thread-local values.
 */
package com.zalmevel.common.base.errorcode.advice;

import com.zalmevel.common.base.entity.result.WeaResult;
import com.zalmevel.common.base.errorcode.config.ErrorCodeConfig;
import com.zalmevel.common.base.errorcode.domain.OutErrorCode;
import com.zalmevel.common.base.errorcode.utils.ControllerErrHandlerUtil;

import org.apache.dubbo.rpc.RpcContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Controller请求错误码处理器
 *
 */
@RestControllerAdvice(basePackages = "com.zalmevel")
@Order(Integer.MIN_VALUE)
@SuppressWarnings("rawtypes")
public class ErrControllerAdvice implements ResponseBodyAdvice {

    @Autowired
    private ErrorCodeConfig errorCodeConfig;

    private static final Logger log = LoggerFactory.getLogger(ErrControllerAdvice.class);

    /**
     * 是否对当前responseBody拦截
     * 
     * @param methodParameter methodParameter
     * @param aClass aClass
     * @return 是否对当前responseBody拦截
     */
    @SuppressWarnings("rawtypes")
    @Override
    public boolean supports(MethodParameter methodParameter, Class aClass) {
        // All four conditions must hold: the config bean is present, error codes are enabled, HTTP
        // handling is on, and the app is not blacklisted.
        return errorCodeConfig != null && errorCodeConfig.isErrorCodeOpen() && errorCodeConfig.isOpenHttp()
                && !errorCodeConfig.isAppNameInBlackList();
    }

    /**
     * beforeBodyWrite
     * 
     * @param body body
     * @param methodParameter methodParameter
     * @param mediaType mediaType
     * @param aClass aClass
     * @param serverHttpRequest serverHttpRequest
     * @param response response
     * @return 拦截结果
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Object beforeBodyWrite(Object body, MethodParameter methodParameter, MediaType mediaType, Class aClass, ServerHttpRequest serverHttpRequest,
            ServerHttpResponse response) {
        try {
            // Without a Dubbo RPC context the body passes through untouched, although the finally
            // block still clears the thread-locals.
            RpcContext rpcContext = RpcContext.getContext();
            if (rpcContext == null) {
                return body;
            }
            // An existing error_code header means codes were already written to this response, so
            // they are not added a second time.
            if (response.getHeaders().containsKey("error_code")) {
                return body;
            }
            // A null here means no error was recorded for this thread, which is the normal success
            // path.
            OutErrorCode outErrorCode = OutErrorCode.getOutErrorCode();
            if (outErrorCode == null) {
                return body;
            }
            // The stack text is dropped before it can reach the body when stack printing is turned
            // off.
            if (!errorCodeConfig.isOpenErrorCodePrintStacktrace()) {
                outErrorCode.setStackContext(null);
            }
            addErrCodeToResponse(response, outErrorCode, body);

            // This value is non-null only when it was stored for the current thread, for example
            // by the exception handler.
            HttpStatus httpStatus = ErrControllerGlobalExceptionHandler.HTTP_STATUS_THREAD_LOCAL.get();
            if (httpStatus != null) {
                response.setStatusCode(httpStatus);
            }
        } catch (Throwable e) {
            // do nothing 返回原始信息
        } finally {
            // Clearing both values in finally, on every path including early returns, keeps a
            // pooled thread from carrying one request's error into the next.
            ControllerErrHandlerUtil.clearOutErrorCode();
            ErrControllerGlobalExceptionHandler.HTTP_STATUS_THREAD_LOCAL.remove();
        }
        // The same body object is returned, possibly changed in place by addErrCodeToResponse.
        return body;
    }

    /**
     * 添加ERR_CODE到响应
     * 
     * @param response response
     * @param outErrorCode outErrorCode
     * @param body body
     */
    private void addErrCodeToResponse(ServerHttpResponse response, OutErrorCode outErrorCode, Object body) {
        try {
            if (response == null || outErrorCode == null) {
                return;
            }
            // Header values come straight from the OutErrorCode; line_num is converted to text
            // with String.valueOf.
            if (errorCodeConfig.isOpenErrorCodePrintHeader()) {
                HttpHeaders headers = response.getHeaders();
                headers.add("error_code", outErrorCode.getCode());
                headers.add("error_code_name", outErrorCode.getName());
                headers.add("domain", outErrorCode.getErrorDomain());
                headers.add("ip", outErrorCode.getIp());
                headers.add("error_class", outErrorCode.getErrorClassName());
                headers.add("path", outErrorCode.getErrorClassPath());
                headers.add("line_num", String.valueOf(outErrorCode.getErrorLineNum()));
            }

            // A WeaResult body is changed only if it has no outErrorCode yet and either has
            // already failed or the code is marked to be shown. For example, a success body with a
            // hidden code stays untouched. When the code is shown, the body becomes a failure with
            // code 500, the code's context text as message and null data. The code itself is put
            // into the body only when returning it to the website is enabled.
            if (body instanceof WeaResult &&
                    ((WeaResult) body).getOutErrorCode() == null &&
                    (!((WeaResult) body).isStatus() || outErrorCode.isShow())) {
                // status false 直接添加

                // 不需要隐藏
                if (outErrorCode.isShow()) {
                    ((WeaResult) body).setStatus(false);
                    ((WeaResult) body).setMsg(outErrorCode.getContext());
                    ((WeaResult) body).setData(null);
                    ((WeaResult) body).setFail(true);
                    ((WeaResult) body).setCode(500);
                }

                // 是否需要放入body信息
                if (errorCodeConfig.isOpenReturnToWebsite()) {
                    ((WeaResult) body).setOutErrorCode(outErrorCode);
                }
            }
        } catch (Throwable ex) {
            // Errors here are logged and not rethrown, so the original body is still written.
            log.error("add err code to response is err, cause by [{}]", ex.getMessage(), ex);
        }
    }
}
