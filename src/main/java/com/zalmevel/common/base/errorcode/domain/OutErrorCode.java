/*
 * Error-code record that can be kept per thread through TransmittableThreadLocalUtil and linked to
 * other records in a doubly linked chain via next and prev. save puts this instance into the
 * thread-local slot and replaces whatever was there. coverSave instead hangs this instance
 * directly after the code already held in that slot, so a code must have been saved there first.
 * Besides the inherited fields it carries a display flag and the causing Throwable. toString and
 * clone work on the inherited fields only.
 */
package com.zalmevel.common.base.errorcode.domain;

import com.zalmevel.framework.util.TransmittableThreadLocalUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutErrorCode extends AbstractErrorCode {

    private static final long serialVersionUID = 495608678682707193L;

    private static final Logger log = LoggerFactory.getLogger(OutErrorCode.class);

    /**
     * Link to the code recorded after this one. coverSave sets it on the thread's current code,
     * and the provider filter appends to the tail of these links.
     */
    private OutErrorCode next;

    private OutErrorCode prev;

    /**
     * 是否开启异常信息显示
     */
    private boolean isShow;

    /**
     * 异常类型
     */
    private Throwable exception;

    public OutErrorCode getNext() {
        return next;
    }


    public void setNext(OutErrorCode next) {
        this.next = next;
    }

    public OutErrorCode getPrev() {
        return prev;
    }


    public void setPrev(OutErrorCode prev) {
        this.prev = prev;
    }

    public OutErrorCode() {
    }

    public OutErrorCode(String errorCodeName) {
        setName(errorCodeName);
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    @Deprecated
    public void saveToReturn() {
    }

    /**
     * Returns this for chaining. The clear-then-put leaves exactly this instance in the
     * thread-local slot, whatever was there before.
     */
    public OutErrorCode save() {
        OutErrorCode errOj = TransmittableThreadLocalUtil.getOutErrorCode();
        if (errOj != null) {
            TransmittableThreadLocalUtil.clearErrorCode();
        }
        TransmittableThreadLocalUtil.putOutErrorCode(this);
        return this;
    }

    public void coverSaveToReturn() {
        OutErrorCode errOj = TransmittableThreadLocalUtil.getOutErrorCode();
        errOj.next = this;
        this.prev = errOj;
    }

    /**
     * Links only one step: the next of the current thread code is overwritten, not appended to, so
     * an existing successor drops out of the forward chain. A code must already be present in the
     * thread-local slot.
     */
    public OutErrorCode coverSave() {
        OutErrorCode errOj = TransmittableThreadLocalUtil.getOutErrorCode();
        errOj.next = this;
        this.prev = errOj;
        return this;
    }

    public OutErrorCode show() {
        this.isShow = true;
        return this;
    }

    public static OutErrorCode getOutErrorCode() {
        return TransmittableThreadLocalUtil.getOutErrorCode();
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        // Pipe-separated line of nine inherited fields, used in log output. Null fields print as
        // null.
        return getName() + "|" +
                getCode() + "|" +
                getTraceId() + "|" +
                getErrorDomain() + "|" +
                getIp() + "|" +
                getErrorClassPath() + "|" +
                getErrorLineNum() + "|" +
                getContext() + "|" +
                getStackContext();
    }

    /**
     * Copies the inherited fields into a fresh instance. next, prev, the show flag and the
     * exception are not carried over.
     */
    @Override
    public OutErrorCode clone() {
        OutErrorCode outErrorCode = new OutErrorCode();
        outErrorCode.setContext(this.getContext());
        outErrorCode.setErrorDomain(this.getErrorDomain());
        outErrorCode.setErrorClassName(this.getErrorClassName());
        outErrorCode.setErrorClassPath(this.getErrorClassPath());
        outErrorCode.setErrorLineNum(this.getErrorLineNum());
        outErrorCode.setName(this.getName());
        outErrorCode.setCode(this.getCode());
        outErrorCode.setIp(this.getIp());
        outErrorCode.setTraceId(this.getTraceId());
        outErrorCode.setStackContext(this.getStackContext());
        outErrorCode.setErrorMessage(this.getErrorMessage());
        return outErrorCode;
    }
}
