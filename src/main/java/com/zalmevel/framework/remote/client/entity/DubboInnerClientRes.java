/*
 * Mutable holder for the outcome of a local Dubbo invocation: a success flag, a not-found flag,
 * the result and any thrown error, all set by the constructor and changeable through setters.
 */
package com.zalmevel.framework.remote.client.entity;

import org.apache.dubbo.rpc.AsyncRpcResult;

public class DubboInnerClientRes {

    private boolean isSuccess;

    /**
     * Stored apart from isSuccess, and no code here ties the two flags together.
     */
    private boolean isNotFind;

    private AsyncRpcResult result;

    private Throwable ex;

    /**
     * The arguments are not in field order: result comes second and isNotFind third.
     */
    public DubboInnerClientRes(boolean isSuccess, AsyncRpcResult result, boolean isNotFind, Throwable ex) {
        this.isSuccess = isSuccess;
        this.result = result;
        this.isNotFind = isNotFind;
        this.ex = ex;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public AsyncRpcResult getResult() {
        return result;
    }

    public void setResult(AsyncRpcResult result) {
        this.result = result;
    }

    public boolean isNotFind() {
        return isNotFind;
    }

    public void setNotFind(boolean notFind) {
        isNotFind = notFind;
    }

    public Throwable getEx() {
        return ex;
    }

    public void setEx(Throwable ex) {
        this.ex = ex;
    }
}
