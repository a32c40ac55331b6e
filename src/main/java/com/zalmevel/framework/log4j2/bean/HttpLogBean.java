/*
 * Collects the details of one HTTP request into a single record (trace and tenant ids, caller and
 * provider names, addresses, timings, headers, parameters, body, attributes, response value and
 * error details). The fields are filled in through setters and then rendered as JSON. The
 * @JSONField ordinals fix the order in which fastjson writes the fields, running from the trace
 * and tenant ids through the request data to the response and error details. Request parameters
 * are copied into the bean's own sorted map instead of being held by reference.
 * toJsonStringRemovingCRLF returns the same JSON with line breaks turned into spaces, so one
 * record stays on one log line.
 */
package com.zalmevel.framework.log4j2.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.zalmevel.common.base.errorcode.domain.OutErrorCode;
import com.zalmevel.framework.common.util.JsonUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * @Description http 请求日志 bean
 **/
public class HttpLogBean implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes instances serialized earlier fail
     * to deserialize into this class.
     */
    private static final long serialVersionUID = -9127119266446141977L;

    /**
     * Ordinals are sort keys, not positions: fastjson writes fields in ascending ordinal order.
     * The steps between groups (90s, 100, 200s, 300, 350 and so on) leave room to slot a new field
     * in without renumbering the others.
     */
    @JSONField(ordinal = 90)
    private String traceId;
    @JSONField(ordinal = 91)
    private String logId;
    @JSONField(ordinal = 92)
    private String tenantKey;
    @JSONField(ordinal = 93)
    private String creator;

    @JSONField(ordinal = 100)
    private String clientId;


    /* 基本 */
    @JSONField(ordinal = 200)
    private String requestId;
    /**
     * 项目名称
     */
    @JSONField(ordinal = 201)
    private String providerName;
    /**
     * 请求端项目名
     */
    @JSONField(ordinal = 202)
    private String consumerName;
    /**
     * 请求地址
     */
    @JSONField(ordinal = 300)
    private String requestUri;
    /**
     * 上一个请求地址
     */
    @JSONField(ordinal = 350)
    private String requestUriReferer;
    /**
     * 客户端IP
     */
    @JSONField(ordinal = 400)
    private String requestIp;
    /**
     * 请求时间时间戳
     */
    @JSONField(ordinal = 500)
    private Date requestTs;

    /**
     * responseTime and requestEnd are primitive longs, so they read as 0 when never set, rather
     * than null like the object fields.
     */
    @JSONField(ordinal = 550)
    private long responseTime;

    @JSONField(ordinal = 580)
    private long requestEnd;

    @JSONField(ordinal = 590)
    private String localIp;

    @JSONField(ordinal = 591)
    private String requestMethod;

    /*  高级 */
    // 请求头
    @JSONField(ordinal = 600)
    private Map<String, String> requestHeaders;
    // 请求参数
    @JSONField(ordinal = 700)
    private Map<String, String[]> requestParameters;
    // 请求正文
    @JSONField(ordinal = 800)
    private String requestBody;

    /* 其他 */
    // 请求属性
    @JSONField(ordinal = 900)
    private Map<String, Object> requestAttributes;

    @JSONField(ordinal = 950)
    private String requestCrack;

    /**
     * Any object can be stored here and is serialized with its own structure; responseValueStr
     * below is set separately, and nothing in this class derives one from the other.
     */
    @JSONField(ordinal = 1000)
    private Object responseValue;

    @JSONField(ordinal = 1001)
    private String responseValueStr;

    // 方法名
    @JSONField(ordinal = 1002)
    private String methodName;

    // 异常信息
    @JSONField(ordinal = 1100)
    private String exceptionMsg;

    @JSONField(ordinal = 1200)
    private OutErrorCode outErrorCode;

    @JSONField(ordinal = 1300)
    private String refererUrl;

    @JSONField(ordinal = 1400)
    private String realInterfaceName;

    @JSONField(ordinal = 1500)
    private String realServiceName;

    @JSONField(ordinal = 1600)
    private String realJarName;

    private boolean isLimitLength;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requstId) {
        this.requestId = requstId;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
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

    public String getRequestUriReferer() {
        return requestUriReferer;
    }

    public void setRequestUriReferer(String requestUriReferer) {
        this.requestUriReferer = requestUriReferer;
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

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getConsumerName() {
        return consumerName;
    }

    public void setConsumerName(String consumerName) {
        this.consumerName = consumerName;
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
     * Stores a sorted copy of the given parameters rather than the caller's map, replacing
     * whatever an earlier call stored.
     */
    public void setRequestParameters(Map<String, String[]> requestParameters) {
        // The TreeMap is created on the first call only; it orders keys by natural String order,
        // so parameters {size, page} are kept and serialized as page, size.
        if (this.requestParameters == null) {
            // 使得字段有序
            this.requestParameters = new TreeMap<>();
        } else {
            // Clearing keeps the same map instance, so a map previously returned by
            // getRequestParameters sees the new contents; without it, keys from the previous call
            // would stay mixed in with the new ones.
            this.requestParameters.clear();
        }
        // Only the entries are copied; the String[] values are still shared with the caller. A
        // null argument, or a null key that the TreeMap cannot compare, throws
        // NullPointerException here.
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

    public OutErrorCode getOutErrorCode() {
        return outErrorCode;
    }

    public void setOutErrorCode(OutErrorCode outErrorCode) {
        this.outErrorCode = outErrorCode;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public boolean isLimitLength() {
        return isLimitLength;
    }

    public void setLimitLength(boolean limitLength) {
        isLimitLength = limitLength;
    }

    public String getTenantKey() {
        return tenantKey;
    }

    public void setTenantKey(String tenantKey) {
        this.tenantKey = tenantKey;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getResponseValueStr() {
        return responseValueStr;
    }

    public void setResponseValueStr(String responseValueStr) {
        this.responseValueStr = responseValueStr;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getRealInterfaceName() {
        return realInterfaceName;
    }

    public void setRealInterfaceName(String realInterfaceName) {
        this.realInterfaceName = realInterfaceName;
    }

    public String getRealServiceName() {
        return realServiceName;
    }

    public void setRealServiceName(String realServiceName) {
        this.realServiceName = realServiceName;
    }

    /**
     * Serializes the whole bean in one call to JsonUtils; toJsonStringRemovingCRLF post-processes
     * this same output.
     */
    public String toJsonString() {
        return JsonUtils.toJsonString(this);
    }

    /**
     * Example: output containing the raw characters a, CR, LF, b comes back as a, two spaces, b,
     * so the length is unchanged.
     */
    public String toJsonStringRemovingCRLF() {
        return lineSplicing(toJsonString());
    }

    public String getRefererUrl() {
        return refererUrl;
    }

    public void setRefererUrl(String refererUrl) {
        this.refererUrl = refererUrl;
    }

    private String lineSplicing(String lines) {
        // Line feeds are replaced first, then carriage returns, each by a single space; replaceAll
        // takes a regex, but a lone newline or carriage-return character matches itself literally.
        // A null input gives null instead of throwing.
        return lines == null ? null : lines.replaceAll("\n", " ").replaceAll("\r", " ");
    }
}
