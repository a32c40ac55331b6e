/*
 * Pairs each result status with a numeric code and message; the two constants carry 200 and 500,
 * read back through getCode and getMsg.
 */
package com.zalmevel.common.base.enumeration.result;

/**
 * WeaResult 的状态码与提示信息
 */
public enum WeaResultCodeEnum {

    /**
     * 成功
     */
    SUCCESS(200, "success"),

    /**
     * 系统错误
     */
    ERROR(500, "系统错误");

    private final int code;

    private final String msg;

    WeaResultCodeEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
