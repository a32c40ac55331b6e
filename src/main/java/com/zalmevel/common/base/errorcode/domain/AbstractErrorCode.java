/*
 * Holds the shared fields of an error code as a plain mutable bean: a name and code, the trace and
 * host details, where the error was raised, and the prompt, stack and message text. Every field
 * has a getter and setter with no checks, so any string field may be null. The line number is a
 * primitive and reads 0 until set.
 */
package com.zalmevel.common.base.errorcode.domain;

import java.io.Serializable;

/**
 * 错误码的公共字段：名称、编码、链路、出错位置与提示内容。
 * 子类随 RPC 附件与 http 头在服务间传递，因此可序列化。
 */
public abstract class AbstractErrorCode implements Serializable {

    /**
     * Pins the serial form, so a receiver must have a compatible class with this same value or
     * deserialization fails with InvalidClassException.
     */
    private static final long serialVersionUID = -3370447526390524823L;

    /**
     * 错误码名称
     */
    private String name;

    /**
     * 错误码
     */
    private String code;

    /**
     * Trace id of the request chain the error belongs to, stored as given with no format check.
     */
    private String traceId;

    /**
     * 出错的应用
     */
    private String errorDomain;

    /**
     * Host address kept as a plain string; nothing here checks its format or whether it is IPv4 or
     * IPv6.
     */
    private String ip;

    /**
     * 出错的类（文件名）
     */
    private String errorClassName;

    /**
     * 出错的全类名
     */
    private String errorClassPath;

    /**
     * 出错的行数
     */
    private int errorLineNum;

    /**
     * 错误提示内容
     */
    private String context;

    /**
     * 异常堆栈
     */
    private String stackContext;

    /**
     * 异常信息
     */
    private String errorMessage;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getErrorDomain() {
        return errorDomain;
    }

    public void setErrorDomain(String errorDomain) {
        this.errorDomain = errorDomain;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getErrorClassName() {
        return errorClassName;
    }

    public void setErrorClassName(String errorClassName) {
        this.errorClassName = errorClassName;
    }

    public String getErrorClassPath() {
        return errorClassPath;
    }

    public void setErrorClassPath(String errorClassPath) {
        this.errorClassPath = errorClassPath;
    }

    public int getErrorLineNum() {
        return errorLineNum;
    }

    public void setErrorLineNum(int errorLineNum) {
        this.errorLineNum = errorLineNum;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getStackContext() {
        return stackContext;
    }

    public void setStackContext(String stackContext) {
        this.stackContext = stackContext;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
