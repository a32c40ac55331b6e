package com.zalmevel.framework.remote.enums;

/**
 * 应用远程调用上下文的初始化状态
 * SUCCESS: 初始化成功; FAIL: 初始化失败, message 记录失败原因
 */
public enum AppInitContextState {

    SUCCESS,

    FAIL;

    private volatile String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
