package com.zalmevel.framework.remote.common.exception;

import com.zalmevel.framework.remote.common.enums.SystemStatus;

/**
 * Unchecked. errCode stays null unless a constructor taking a code or a SystemStatus is used.
 */
public class RemoteException extends RuntimeException {

    private static final long serialVersionUID = -3401619356614040470L;

    protected String errCode;
    private Object[] arguments;

    /**
     * Constructs a <code>RemoteException</code> with no detail message.
     */
    public RemoteException() {
        super();
    }

    /**
     * Constructs a <code>RemoteException</code> with the specified detail message.
     *
     * @param s the detail message.
     */
    public RemoteException(String s) {
        super(s);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * @param s     message
     * @param cause the cause
     * @see java.lang.Throwable#getCause()
     */
    public RemoteException(String s, Throwable cause) {
        super(s, cause);
    }

    /**
     * @param errcode error code
     * @param cause   the cause
     */
    public RemoteException(String errcode, String msg, Throwable cause) {
        super(msg, cause);
        this.errCode = errcode;
    }

    /**
     * @param errcode error code
     * @param msg     the message
     */
    public RemoteException(String errcode, String msg) {
        // A call with two strings binds here rather than to the varargs form, so the second string
        // is the message.
        super(msg);
        this.errCode = errcode;
    }

    /**
     * @param errcode   error code
     * @param arguments the error arguments
     */
    public RemoteException(String errcode, Object... arguments) {
        // No message is set, so getMessage() returns null.
        this.errCode = errcode;
        this.arguments = arguments;
    }

    /**
     * @param errcode   error code
     * @param msg       the message
     * @param arguments the error arguments
     */
    public RemoteException(String errcode, String msg, Object... arguments) {
        super(msg);
        this.errCode = errcode;
        this.arguments = arguments;
    }

    /**
     * @param systemStatus error code
     */
    public RemoteException(SystemStatus systemStatus) {
        super(systemStatus.reasonPhrase());
        this.errCode = systemStatus.code();
    }

    /**
     * @param systemStatus error code
     * @param cause        the cause
     */
    public RemoteException(SystemStatus systemStatus, Throwable cause) {
        // The message comes from the cause, not the status's reason phrase; a null cause throws
        // NullPointerException here.
        super(cause.getMessage(), cause);
        this.errCode = systemStatus.code();
    }

    /**
     * @param cause the cause
     */
    public RemoteException(Throwable cause) {
        // The message becomes cause.toString(), and errCode stays null.
        super(cause);
    }

    /**
     * set args
     */
    public void setErrorArguments(Object... arguments) {
        this.arguments = arguments;
    }

    /**
     * get args
     */
    public Object[] getErrorArguments() {
        // Returns the stored array itself, or null if none was given.
        return this.arguments;
    }

    /**
     * get error code
     */
    public String getErrorCode() {
        return this.errCode;
    }
}
