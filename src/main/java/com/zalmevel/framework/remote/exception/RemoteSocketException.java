/*
 * Unchecked exception that carries an optional error code and an array of message arguments next
 * to the usual message and cause. The constructors differ only in which of these values they fill,
 * and the getters return them unchanged.
 */
package com.zalmevel.framework.remote.exception;

import com.zalmevel.framework.remote.common.enums.SystemStatus;

/**
 * @description: 跨应用调用异常类（rest/rpc）
 */
public class RemoteSocketException extends RuntimeException{

    protected String errCode;

    private Object[] arguments;

    public RemoteSocketException() {
    }

    public RemoteSocketException(String msg) {
        super(msg);
    }

    public RemoteSocketException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public RemoteSocketException(String code, String msg, Throwable cause) {
        super(msg, cause);
        this.errCode = code;
    }

    public RemoteSocketException(String code, String msg) {
        super(msg);
        this.errCode = code;
    }

    /**
     * Java prefers overloads without varargs, so new RemoteSocketException("E01", "failed")
     * reaches the code-and-message constructor, not this one. This constructor leaves the message
     * null.
     */
    public RemoteSocketException(String code, Object... args) {
        super();
        this.errCode = code;
        this.arguments = args;
    }

    /**
     * 参数信息
     *
     * @param code
     * @param msg
     * @param args
     */
    public RemoteSocketException(String code, String msg, Object... args) {
        super(msg);
        this.errCode = code;
        this.arguments = args;
    }

    public RemoteSocketException(SystemStatus systemStatus) {
        super(systemStatus.reasonPhrase());
        this.errCode = systemStatus.code();
    }

    public RemoteSocketException(SystemStatus systemStatus, Throwable cause) {
        // The message comes from the cause, not from the status reason phrase, so cause must be
        // non-null.
        super(cause.getMessage(), cause);
        this.errCode = systemStatus.code();
    }

    public RemoteSocketException(Throwable throwable) {
        super(throwable);
    }

    public void setErrorArguments(Object... args) {
        this.arguments = args;
    }

    /**
     * Returns the stored array itself, not a copy, so the caller and this exception share any
     * changes made to it.
     */
    public Object[] getErrorArguments() {
        return this.arguments;
    }

    public String getErrorCode() {
        return errCode;
    }

}
