/*
 * Generic response envelope returned by controllers, which starts out as a success with the
 * default success code and message, status true and isFail false. The success factories keep those
 * defaults and change only data or message. Every fail factory goes through the five-argument
 * constructor, so status is always false. isFail is true unless the caller passes isBusinessError
 * as true. The Throwable variants also attach an OutErrorCode built by ErrorCodeBuilder through
 * setOutErrCode, and ErrControllerAdvice later checks that field to decide whether to rewrite the
 * body.
 */
package com.zalmevel.common.base.entity.result;

import com.zalmevel.common.base.enumeration.result.WeaResultCodeEnum;
import com.zalmevel.common.base.errorcode.builder.ErrorCodeBuilder;
import com.zalmevel.common.base.errorcode.domain.OutErrorCode;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * API返回类
 */
@ApiModel(value = "接口统一返回类")
@SuppressWarnings({"rawtypes", "unchecked"})
public class WeaResult<T> implements Serializable {

    // Keep this value fixed so that instances serialized earlier can still be read back.
    private static final long serialVersionUID = 15869325700230991L;

    /**
     * 状态码
     */
    @ApiModelProperty(value = "状态码")
    private int code = WeaResultCodeEnum.SUCCESS.getCode();

    /**
     * 提示信息
     */
    @ApiModelProperty(value = "提示信息")
    private String msg = WeaResultCodeEnum.SUCCESS.getMsg();

    /**
     * 状态
     */
    @ApiModelProperty(value = "状态")
    private boolean status = true;

    /**
     * 数据
     */
    @ApiModelProperty(value = "数据")
    private T data;

    /**
     * 外部错误码
     */
    @ApiModelProperty(value = "外部错误码")
    private OutErrorCode outErrorCode;

    /**
     * 是否fail
     */
    @ApiModelProperty(value = "是否fail")
    @SuppressWarnings("all")
    private boolean isFail;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isFail() {
        return isFail;
    }

    public void setFail(boolean fail) {
        isFail = fail;
    }

    // Leaves code, msg and status at their success defaults, with data and outErrorCode null and
    // isFail false.
    public WeaResult() {}

    public OutErrorCode getOutErrorCode() {
        return outErrorCode;
    }

    public void setOutErrorCode(OutErrorCode outErrorCode) {
        this.outErrorCode = outErrorCode;
    }

    /**
     * 默认成功
     * 
     * @param data 数据
     */
    public WeaResult(T data) {
        // Only data is set, so the result stays a success with the default code, message and
        // status true.
        this.data = data;
    }

    /**
     * 全参数构造函数
     * 
     * @param code 状态码
     * @param msg 提示信息
     * @param data 数据
     */
    public WeaResult(int code, String msg, T data) {
        // status stays true and isFail stays false here, so passing an error code alone does not
        // turn the result into a failure.
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 全参数构造函数 *
     * 
     * @param code 状态码* @param msg 提示信息* @param data 数据* @param status 状态*/
    public WeaResult(int code, String msg, T data, boolean status) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.status = status;
    }

    public WeaResult(int code, String msg, T data, boolean status, boolean isFail) {
        // Every fail factory builds its result through this constructor, always with status false.
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.status = status;
        this.isFail = isFail;
    }

    /**
     * 构造成功返回对象（无返回内容)
     * 
     * @return 成功
     */
    public static <T> WeaResult<T> success() {
        // A success with null data, which is the same as calling success(null).
        return new WeaResult<T>(null);
    }

    /**
     * 构造成功返回对象
     * 
     * @param data 返回内容
     * @return 成功
     */
    public static <T> WeaResult<T> success(T data) {
        return new WeaResult<T>(data);
    }

    public static <T> WeaResult<T> success(T data, String message) {
        // Keeps the success code and status true but replaces the default message with the
        // caller's text.
        return new WeaResult<T>(WeaResultCodeEnum.SUCCESS.getCode(), message, data);
    }

    //==========================fail区start===================================

    @Deprecated
    public static <T> WeaResult<T> fail(WeaResultCodeEnum weaResultCodeEnum) {
        // The deprecated form always sets isFail to true, because it has no way to mark the error
        // as a business error.
        return new WeaResult<T>(weaResultCodeEnum.getCode(), weaResultCodeEnum.getMsg(), null, false, true);
    }

    public static <T> WeaResult<T> fail(WeaResultCodeEnum weaResultCodeEnum, boolean isBusinessError) {
        // isFail is the inverse of isBusinessError: fail(e, true) gives status false and isFail
        // false, while fail(e, false) gives status false and isFail true.
        return new WeaResult<T>(weaResultCodeEnum.getCode(), weaResultCodeEnum.getMsg(), null, false, !isBusinessError);
    }

    /**
     * 构造错误返回信息
     *
     * @param weaResultCodeEnum 错误枚举
     * @param ex 错误
     * @return 响应对象
     */
    public static <T> WeaResult<T> fail(WeaResultCodeEnum weaResultCodeEnum, Throwable ex) {
        WeaResult<T> weaResult = new WeaResult<T>(weaResultCodeEnum.getCode(), weaResultCodeEnum.getMsg(), null, false, true);
        // Attaches a hidden OutErrorCode built from the exception; when ex is null, outErrorCode
        // stays null.
        setOutErrCode(weaResult, ex);
        return weaResult;
    }

    /**
     * 默认错误
     *
     * @param msg 提示信息
     * @return 错误
     */
    @Deprecated
    public static <T> WeaResult<T> fail(String msg) {
        // Uses the generic ERROR code together with the caller's message.
        return new WeaResult<T>(WeaResultCodeEnum.ERROR.getCode(), msg, null, false, true);
    }

    public static <T> WeaResult<T> fail(String msg, boolean isBusinessError) {
        return new WeaResult<T>(WeaResultCodeEnum.ERROR.getCode(), msg, null, false, !isBusinessError);
    }

    /**
     * 默认错误
     *
     * @param msg 提示信息
     * @return 错误
     */
    public static <T> WeaResult<T> fail(String msg, Throwable ex) {
        WeaResult<T> weaResult = new WeaResult<T>(WeaResultCodeEnum.ERROR.getCode(), msg, null, false, true);
        setOutErrCode(weaResult, ex);
        return weaResult;
    }

    public static <T> WeaResult<T> fail(String msg, OutErrorCode outErrorCode) {
        WeaResult<T> weaResult = new WeaResult<T>(WeaResultCodeEnum.ERROR.getCode(), msg, null, false, true);
        // The given OutErrorCode is stored exactly as passed; unlike the Throwable variants, its
        // show flag is not forced to false.
        weaResult.setOutErrorCode(outErrorCode);
        return weaResult;
    }

    @Deprecated
    public static <T> WeaResult<T> fail(int code, String msg) {
        // Deprecated: always sets isFail true; the overload that takes isBusinessError lets the
        // caller choose.
        return new WeaResult<T>(code, msg, null, false, true);
    }

    public static <T> WeaResult<T> fail(int code, String msg, boolean isBusinessError) {
        // Same rule as the other business-error overloads: with isBusinessError true, isFail is
        // false.
        return new WeaResult<T>(code, msg, null, false, !isBusinessError);
    }

    /**
     * fail
     * 
     * @param code code
     * @param msg msg
     * @param ex error
     * @return weaResult
     */
    public static <T> WeaResult<T> fail(int code, String msg, Throwable ex) {
        // Uses the caller's code and message; the exception only feeds the OutErrorCode.
        WeaResult<T> weaResult = new WeaResult<T>(code, msg, null, false, true);
        setOutErrCode(weaResult, ex);
        return weaResult;
    }

    /**
     * fail
     * 
     * @param code code
     * @param msg msg
     * @param outErrorCode outErrorCode
     * @return weaResult
     */
    public static <T> WeaResult<T> fail(int code, String msg, OutErrorCode outErrorCode) {
        WeaResult<T> weaResult = new WeaResult<T>(code, msg, null, false, true);
        weaResult.setOutErrorCode(outErrorCode);
        return weaResult;
    }

    @Deprecated
    public static <T> WeaResult<T> fail(int code, String msg, T data) {
        // One of the few fail forms that keeps a data payload; isFail is always true here.
        return new WeaResult<T>(code, msg, data, false, true);
    }

    public static <T> WeaResult<T> fail(int code, String msg, T data, boolean isBusinessError) {
        // Keeps the data payload, and isFail is the inverse of isBusinessError.
        return new WeaResult<T>(code, msg, data, false, !isBusinessError);
    }

    /**
     * fail
     * 
     * @param code code
     * @param msg msg
     * @param data data
     * @param ex err
     * @return weaResult
     */
    public static <T> WeaResult<T> fail(int code, String msg, T data, Throwable ex) {
        // Keeps the payload and also attaches an OutErrorCode derived from ex.
        WeaResult<T> weaResult = new WeaResult<T>(code, msg, data, false, true);
        setOutErrCode(weaResult, ex);
        return weaResult;
    }

    /**
     * fail
     * 
     * @param code code
     * @param msg msg
     * @param data data
     * @param outErrorCode outErrorCode
     * @return weaResult
     */
    public static <T> WeaResult<T> fail(int code, String msg, T data, OutErrorCode outErrorCode) {
        // Keeps the payload and attaches the given OutErrorCode unchanged.
        WeaResult<T> weaResult = new WeaResult<T>(code, msg, data, false, true);
        weaResult.setOutErrorCode(outErrorCode);
        return weaResult;
    }

    /**
     * 设置errCode
     * 
     * @param weaResult weaResult
     * @param ex ex
     */
    protected static void setOutErrCode(WeaResult<?> weaResult, Throwable ex) {
        // With a null result or null exception, nothing is attached and the method returns
        // quietly.
        if (weaResult == null || ex == null) {
            return;
        }
        // Any failure while building the code is swallowed, so the fail factories still return
        // their result, just without an outErrorCode.
        try {
            OutErrorCode outErrorCode = ErrorCodeBuilder.buildDefaultOutErrorCode(ex);
            // Marking the code hidden means ErrControllerAdvice does not use it to overwrite msg,
            // data and code.
            outErrorCode.setShow(false);
            // The full stack trace is copied only when the global ErrorCodeBuilder switch is on.
            if (ErrorCodeBuilder.isOutAllStack) {
                // 回填错误堆栈信息
                outErrorCode.setStackContext(ExceptionUtils.getStackTrace(ex));
            }
            // Once this field is non-null, ErrControllerAdvice no longer rewrites this body,
            // because it only rewrites results whose outErrorCode is null.
            weaResult.setOutErrorCode(outErrorCode);
        } catch (Throwable e) {
        }
    }

}
