/*
 * Response envelope with a success flag, code, message, creation timestamp and payload. The static
 * factories all go through one builder helper, so every response carries the current time.
 */
package com.zalmevel.framework.remote.common.entity;

import com.zalmevel.framework.remote.common.enums.SystemStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 类RemoteResponse.java的实现描述：返回数据实体
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RemoteResponse {

    private boolean success;
    private String message;
    private long timestamp;
    private Object result;
    private String code;

    /**
     * Always sets success to true; fail() turns it false only after building.
     */
    private static RemoteResponse buildResponse(String code, String message, Object result) {
        return builder()
                .code(code)
                .message(message)
                .result(result)
                .success(true)
                .timestamp(System.currentTimeMillis())
                .build();
    }

    public static RemoteResponse success(Object result) {
        return buildResponse(SystemStatus.SUCCESS.code(), "访问成功", result);
    }

    /**
     * Success with a caller-chosen code and message but no result payload.
     */
    public static RemoteResponse success(String code, String message) {
        return buildResponse(code, message, null);
    }

    public static RemoteResponse success() {
        return buildResponse(SystemStatus.SUCCESS.code(), "访问成功", null);
    }

    /**
     * Failure carries only the given code with a fixed message and null result.
     */
    public static RemoteResponse fail(String code) {
        RemoteResponse response = buildResponse(code, "访问失败", null);
        // Needed because buildResponse hard-codes success as true.
        response.setSuccess(false);
        return response;
    }

}
