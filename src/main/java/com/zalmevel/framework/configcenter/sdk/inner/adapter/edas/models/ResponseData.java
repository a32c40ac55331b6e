/*
 * Wraps a response carrying an error code and message, a request id and one Configuration entry;
 * Lombok supplies accessors, equality and toString.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.edas.models;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class ResponseData {

    /**
     * 错误消息信息
     */
    private String Message;

    /**
     * 请求id
     */
    private String RequestId;

    /**
     * 配置项
     */
    private Configuration Configuration;

    /**
     * 错误码
     */
    private String Code;
}
