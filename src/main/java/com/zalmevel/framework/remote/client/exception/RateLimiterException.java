/*
 * Unchecked exception for rate-limit failures that can carry an error code and message arguments
 * besides the usual message and cause; getErrorCode returns null when the chosen constructor sets
 * no code.
 */
package com.zalmevel.framework.remote.client.exception;

import com.zalmevel.framework.remote.common.enums.SystemStatus;

public class RateLimiterException extends RuntimeException {
    /** 错误精确码 */
    protected String errCode;

    /**
     * 错误提示用参数。
     */
    private Object[] arguments;
    public RateLimiterException() {
    }
    public RateLimiterException(String msg) {
        super(msg);
    }
    public RateLimiterException(String msg, Throwable cause) {
        super(msg, cause);
    }
    public RateLimiterException(String code, String msg, Throwable cause) {
        super(msg, cause);
        this.errCode = code;
    }
    public RateLimiterException(String code, String msg) {
        super(msg);
        this.errCode = code;
    }
    /**
     * No message is set, so getMessage returns null. A call with exactly two strings binds to the
     * (code, msg) constructor instead, since Java tries overloads without varargs first.
     */
    public RateLimiterException(String code, Object... args) {
        this.errCode = code;
        this.arguments = args;
    }
    public RateLimiterException(String code, String msg, Object... args) {
        super(msg);
        this.errCode = code;
        this.arguments = args;
    }
    /**
     * The message comes from reasonPhrase and the code from code of the status; a null status
     * throws NullPointerException.
     */
    public RateLimiterException(SystemStatus systemStatus) {
        super(systemStatus.reasonPhrase());
        this.errCode = systemStatus.code();
    }
    /**
     * The message comes from cause, not from systemStatus, and cause is kept as getCause(). A
     * null cause throws NullPointerException.
     */
    public RateLimiterException(SystemStatus systemStatus, Throwable cause) {
        super(cause.getMessage(), cause);
        this.errCode = systemStatus.code();
    }
    public RateLimiterException(Throwable throwable) {
        super(throwable);
    }
    public void setErrorArguments(Object... args) {
        this.arguments = args;
    }
    public Object[] getErrorArguments() {
        return arguments;
    }
    /**
     * @return 错误代码。
     */
    public String getErrorCode() {
        return this.errCode;
    }
}
