/*
 * Serializable record of one RPC call for logging: the caller and callee addresses, the service
 * path, timing, arguments and response, trace ids, tenant and creator, with raw and serialized
 * request and response forms. Callers fill it through the setters, and formatLog turns part of it
 * into one text line. The error message and error code are appended only when present.
 */
package com.zalmevel.framework.log4j2.bean;

import com.zalmevel.common.base.errorcode.domain.OutErrorCode;

import java.io.Serializable;
import java.text.MessageFormat;

public class DubboLogBean implements Serializable {

    /**
     * Changing this value makes Java deserialization of instances written with the old value fail
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 2813697577152769421L;

    private String traceId;
    private String logId;

    private String addressFrom;
    private String addressTo;

    private String launchTime; //调用时间
    private String serviceName;
    /**
     * Prints as 0 in formatLog's {4} placeholder when no version is set.
     */
    private String serviceVersion = "0";
    private String serviceGroup;
    private String methodName;
    private String argsTypes;

    /**
     * Both stay 0 until set. formatLog prints elapsedTime only; endTime is not part of the line.
     */
    private long elapsedTime = 0L;
    private long endTime = 0L;

    private String invokeArgs;
    private String response;
    private String exceptionMsg;

    /**
     * With the accessors isConsumer and setConsumer, bean introspection sees this as a property
     * named "consumer", not "isConsumer". The same holds for isLimitLength, which appears as
     * "limitLength".
     */
    private boolean isConsumer;

    private String consumerAppName;
    private String providerAppName;

    private String filterType;

    /**
     * formatLog appends this through string concatenation, so the text comes from the error code's
     * toString.
     */
    private OutErrorCode outErrorCode;

    private boolean isLimitLength;

    /**
     * Java serialization of this bean succeeds only if whatever sits in rpcContext, outErrorCode,
     * requestObj and responseObj is serializable; otherwise writeObject throws
     * NotSerializableException.
     */
    private RpcContextRecord rpcContext;

    private String tenantKey;


    private String creator;			//创建人id
    private String requestSerialStr;//请求序列化对象
    /**
     * The getter returns this same array, not a copy, so a caller that changes its bytes changes
     * the bean.
     */
    private byte[] requestSerial;//请求序列化对象
    private Object[] requestObj;
    private String responseSerialStr;//返回值序列化大对象logId
    private byte[] responseSerial;//返回值序列化大对象logId
    private Object responseObj;//返回值序列化大对象logId

    private String refererUrl;//接口调用方referUrl
    private String realInterfaceName;//接口提供方接口名
    private String realServiceName;//接口提供方服务名

    private String realJarName;//接口gateway方jar名

    /**
     * Seventeen placeholders, {0} to {16}, are filled by position from the argument list in
     * formatLog, so adding a field means changing both in step. The template must avoid single
     * quotes, which MessageFormat treats as quoting.
     */
    private  static final String LOG_TEMPLATE = "[{0} => {1}] [launchTime:{2}] [path:{3}:{4}:{5}:{6}]({7}), "
            + "[elapse:{8}],[invokeArgs:{9}], [response:{10}], [{11} => {12}],traceId:{13}, logId:{14}, tenantKey:{15}, creator:{16}";

    public String getAddressFrom() {
        return addressFrom;
    }

    public void setAddressFrom(String addressFrom) {
        this.addressFrom = addressFrom;
    }

    public String getAddressTo() {
        return addressTo;
    }

    public void setAddressTo(String addressTo) {
        this.addressTo = addressTo;
    }

    public String getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(String launchTime) {
        this.launchTime = launchTime;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public String getServiceGroup() {
        return serviceGroup;
    }

    public void setServiceGroup(String serviceGroup) {
        this.serviceGroup = serviceGroup;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getArgsTypes() {
        return argsTypes;
    }

    public void setArgsTypes(String argsTypes) {
        this.argsTypes = argsTypes;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public String getInvokeArgs() {
        return invokeArgs;
    }

    public void setInvokeArgs(String invokeArgs) {
        this.invokeArgs = invokeArgs;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    public boolean isConsumer() {
        return isConsumer;
    }

    public void setConsumer(boolean consumer) {
        isConsumer = consumer;
    }

    public String getConsumerAppName() {
        return consumerAppName;
    }

    public void setConsumerAppName(String consumerAppName) {
        this.consumerAppName = consumerAppName;
    }

    public String getProviderAppName() {
        return providerAppName;
    }

    public void setProviderAppName(String providerAppName) {
        this.providerAppName = providerAppName;
    }

    public OutErrorCode getOutErrorCode() {
        return outErrorCode;
    }

    public void setOutErrorCode(OutErrorCode outErrorCode) {
        this.outErrorCode = outErrorCode;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public boolean isLimitLength() {
        return isLimitLength;
    }

    public void setLimitLength(boolean limitLength) {
        isLimitLength = limitLength;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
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

    public String getRequestSerialStr() {
        return requestSerialStr;
    }

    public void setRequestSerialStr(String requestSerialStr) {
        this.requestSerialStr = requestSerialStr;
    }

    public byte[] getRequestSerial() {
        return requestSerial;
    }

    public void setRequestSerial(byte[] requestSerial) {
        this.requestSerial = requestSerial;
    }

    public String getResponseSerialStr() {
        return responseSerialStr;
    }

    public void setResponseSerialStr(String responseSerialStr) {
        this.responseSerialStr = responseSerialStr;
    }

    public byte[] getResponseSerial() {
        return responseSerial;
    }

    public void setResponseSerial(byte[] responseSerial) {
        this.responseSerial = responseSerial;
    }

    public Object[] getRequestObj() {
        return requestObj;
    }

    public void setRequestObj(Object[] requestObj) {
        this.requestObj = requestObj;
    }

    public Object getResponseObj() {
        return responseObj;
    }

    public void setResponseObj(Object responseObj) {
        this.responseObj = responseObj;
    }

    public RpcContextRecord getRpcContext() {
        return rpcContext;
    }

    public void setRpcContext(RpcContextRecord rpcContext) {
        this.rpcContext = rpcContext;
    }

    public String getRefererUrl() {
        return refererUrl;
    }

    public void setRefererUrl(String refererUrl) {
        this.refererUrl = refererUrl;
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

    public String formatLog() {

        // MessageFormat prints a null argument as "null" and formats the long elapsedTime with
        // locale grouping; under an English locale 1234567 shows as "elapse:1,234,567". With
        // addressFrom "a", addressTo "b" and nothing else set, the line starts "[a => b]
        // [launchTime:null] [path:null:0:null:null](null)". Fields such as filterType, endTime,
        // rpcContext, refererUrl and the serialized forms never appear in it.
        String log = MessageFormat.format(LOG_TEMPLATE, addressFrom, addressTo, launchTime,
                serviceName, serviceVersion, serviceGroup, methodName, argsTypes,
                elapsedTime, invokeArgs, response, consumerAppName, providerAppName, traceId, logId, tenantKey, creator);
        // An empty message is skipped, so the output has no trailing ", exception:" part.
        if (exceptionMsg != null && exceptionMsg.length()>0) {
            log = log +  ", exception:"+exceptionMsg;
        }

        // A null code adds nothing; otherwise ", errcode: " and the code's text follow the
        // exception part when both are present.
        if (outErrorCode != null) {
            log = log + ", errcode: " + outErrorCode;
        }


        return log;
    }
}
