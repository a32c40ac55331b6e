/*
 * Holds the details of one HTTP request and its response for logging: identifiers, URI, caller IP,
 * timing, headers, parameters, body, attributes, response value and error text. Each field carries
 * a fastjson ordinal, so the serialized JSON lists fields in a fixed order rather than
 * alphabetically. toJsonStringRemovingCRLF builds on toJsonString to produce a single-line form.
 */
package com.zalmevel.framework.log.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.zalmevel.framework.common.util.JsonUtils;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ordinals are spaced apart (100, 200, ... 1100) so that a new field can be slotted between two
 * existing ones without renumbering the rest.
 */
public class HttpLogBean {
    /** 调用客户端ID */
    @JSONField(ordinal = 100)
    private String clientId;

    /** 请求ID */
    @JSONField(ordinal = 200)
    private String requestId;

    /** 请求地址 */
    @JSONField(ordinal = 300)
    private String requestUri;

    /** 请求IP */
    @JSONField(ordinal = 400)
    private String requestIp;

    /** HTTP请求时间 */
    @JSONField(ordinal = 500)
    private Date requestTs;

    /** Http请求响应时间(ms) */
    @JSONField(ordinal = 550)
    private long responseTime;

    /** Http请求结束时间戳 */
    @JSONField(ordinal = 580)
    private long requestEnd;

    /** http request header */
    @JSONField(ordinal = 600)
    private Map<String, String> requestHeaders;

    /**http request parameters*/
    @JSONField(ordinal = 700)
    private Map<String, String[]> requestParameters;

    /** http request body json字符串 */
    @JSONField(ordinal = 800)
    private String requestBody;

    /**http request attributes*/
    @JSONField(ordinal = 900)
    private Map<String, Object> requestAttributes;

    /**
     * Ordinal 950 places this field between the request attributes and the response value in the
     * JSON output.
     */
    @JSONField(ordinal = 950)
    private String requestCrack;
    /**http response 返回值 */
    @JSONField(ordinal = 1000)
    private Object responseValue;

    /** 异常信息 */
    @JSONField(ordinal = 1100)
    private String exceptionMsg;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requstId) {
        this.requestId = requstId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }

    public String getRequestIp() {
        return requestIp;
    }

    public void setRequestIp(String requestIp) {
        this.requestIp = requestIp;
    }

    public Date getRequestTs() {
        return requestTs;
    }

    public void setRequestTs(Date requestTs) {
        this.requestTs = requestTs;
    }

    public long getRequestEnd() {
        return requestEnd;
    }

    public void setRequestEnd(long requestEnd) {
        this.requestEnd = requestEnd;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String[]> getRequestParameters() {
        return requestParameters;
    }

    /**
     * The entries are copied into a TreeMap, so parameter names serialize in sorted key order. A
     * second call clears and refills the same map instead of replacing it. The argument must not
     * be null, because putAll is called on it. The getter returns this internal map, not a copy.
     */
    public void setRequestParameters(Map<String, String[]> requestParameters) {
        if(this.requestParameters  == null) {
            this.requestParameters = new TreeMap<>();
        } else {
            this.requestParameters.clear();
        }
        this.requestParameters.putAll(requestParameters);
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public Map<String, Object> getRequestAttributes() {
        return requestAttributes;
    }

    public void setRequestAttributes(Map<String, Object> requestAttributes) {
        this.requestAttributes = requestAttributes;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public String getRequestCrack() {
        return requestCrack;
    }

    public void setRequestCrack(String requestCrack) {
        this.requestCrack = requestCrack;
    }

    public Object getResponseValue() {
        return responseValue;
    }

    public void setResponseValue(Object responseValue) {
        this.responseValue = responseValue;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    public String toJsonString() {
        return JsonUtils.toJsonString(this);
    }

    /**
     * Gives the same JSON on one line, for log formats that treat a newline as the end of a
     * record.
     */
    public String toJsonStringRemovingCRLF() {
        return this.lineSplicing(this.toJsonString());
    }

    private String lineSplicing(String lines) {
        // Line feeds and carriage returns are each replaced by one space, so a "\r\n" pair becomes
        // two spaces. A null input returns null.
        return lines == null ? null : lines.replaceAll("\n", " ").replaceAll("\r", " ");
    }
}
