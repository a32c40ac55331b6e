/*
 * Catch-all exception handler for com.zalmevel controllers, ordered last. When error-code handling
 * is disabled by config, it rethrows the exception. Otherwise it logs it and returns a failed
 * WeaResult with code 500, a fixed message and a hidden OutErrorCode. setHttpStatus then replaces
 * the code with one that matches the Spring MVC exception type. That returned body then passes
 * through ErrControllerAdvice before it is written.
 */
package com.zalmevel.common.base.errorcode.advice;

import com.zalmevel.common.base.entity.result.WeaResult;
import com.zalmevel.common.base.errorcode.config.ErrorCodeConfig;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * 全局异常拦截器
 *
 */
@RestControllerAdvice(basePackages = "com.zalmevel")
@Order(Integer.MAX_VALUE)
public class ErrControllerGlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ErrControllerGlobalExceptionHandler.class);

    /**
     * The null check in setErrToContext covers the case where this bean is absent.
     */
    @Autowired
    private ErrorCodeConfig errorCodeConfig;

    /**
     * httpStatus
     */
    public static final ThreadLocal<HttpStatus> HTTP_STATUS_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * 设置错误信息到context 标记该请求抛出异常
     *
     * @param ex ex
     * @param request request
     * @return 封装之后的
     * @throws Throwable Throwable
     */
    @ExceptionHandler(Throwable.class)
    public WeaResult<?> setErrToContext(Throwable ex, HttpServletRequest request) throws Throwable {
        // 当处理器未开启以下情况直接抛出异常
        if (errorCodeConfig == null || !errorCodeConfig.isErrorCodeOpen() || !errorCodeConfig.isOpenHttp() || errorCodeConfig.isAppNameInBlackList()) {
            // Rethrowing hands the exception back to Spring's normal handling instead of wrapping
            // it.
            throw ex;
        }
        log.error("default exception handler find exception:{}", ex.getMessage(), ex);
        // This builds a failure with code 500 and the fixed message "系统错误". When building the
        // OutErrorCode succeeds, the body already carries one, so ErrControllerAdvice leaves its
        // msg, data and code as they are.
        WeaResult<?> weaResult = WeaResult.fail(HttpStatus.INTERNAL_SERVER_ERROR.value(), "系统错误", ex);
        // Only the code field is replaced, for example 400 for a missing request parameter.
        setHttpStatus(ex, weaResult);
        String restMode = request.getHeader("rest-mode");
        // The exception object is attached only when the rest-mode header is exactly "REST"
        // (case-sensitive) and an OutErrorCode was built.
        if ("REST".equals(restMode) && weaResult.getOutErrorCode() != null) {
            weaResult.getOutErrorCode().setException(ex);
        }
        return weaResult;
    }

    /**
     * 组装httpStatus到返回结果
     *
     * @param ex ex
     * @param weaResult weaResult
     */
    public void setHttpStatus(Throwable ex, WeaResult<?> weaResult) {
        HttpStatus status;
        // Subclasses are tested before their parent types, so order matters here.
        // MissingPathVariableException is matched before ServletRequestBindingException and gets
        // 500 rather than 400. ConversionNotSupportedException is matched before
        // TypeMismatchException and likewise gets 500. Any type not listed falls through to 500.
        if (ex instanceof HttpRequestMethodNotSupportedException) {
            // 405
            status = HttpStatus.METHOD_NOT_ALLOWED;
        } else if (ex instanceof HttpMediaTypeNotSupportedException) {
            // 415
            status = HttpStatus.UNSUPPORTED_MEDIA_TYPE;
        } else if (ex instanceof HttpMediaTypeNotAcceptableException) {
            // 406
            status = HttpStatus.NOT_ACCEPTABLE;
        } else if (ex instanceof MissingPathVariableException) {
            // 500
            status = HttpStatus.INTERNAL_SERVER_ERROR;
        } else if (ex instanceof MissingServletRequestParameterException) {
            // 400
            status = HttpStatus.BAD_REQUEST;
        } else if (ex instanceof ServletRequestBindingException) {
            // 400
            status = HttpStatus.BAD_REQUEST;
        } else if (ex instanceof ConversionNotSupportedException) {
            // 500
            status = HttpStatus.INTERNAL_SERVER_ERROR;
        } else if (ex instanceof TypeMismatchException) {
            // 400
            status = HttpStatus.BAD_REQUEST;
        } else if (ex instanceof HttpMessageNotReadableException) {
            // 400
            status = HttpStatus.BAD_REQUEST;
        } else if (ex instanceof HttpMessageNotWritableException) {
            // 500
            status = HttpStatus.INTERNAL_SERVER_ERROR;
        } else if (ex instanceof MethodArgumentNotValidException) {
            // 400
            status = HttpStatus.BAD_REQUEST;
        } else if (ex instanceof MissingServletRequestPartException) {
            // 400
            status = HttpStatus.BAD_REQUEST;
        } else if (ex instanceof BindException) {
            // 400
            status = HttpStatus.BAD_REQUEST;
        } else if (ex instanceof NoHandlerFoundException) {
            // 404
            status = HttpStatus.NOT_FOUND;
        } else if (ex instanceof AsyncRequestTimeoutException) {
            // 503
            status = HttpStatus.SERVICE_UNAVAILABLE;
        } else {
            // 500
            status = HttpStatus.INTERNAL_SERVER_ERROR;
        }
        // Only the numeric code in the body changes; message, status flag and the HTTP response
        // status are left as they are here.
        weaResult.setCode(status.value());
    }
}
