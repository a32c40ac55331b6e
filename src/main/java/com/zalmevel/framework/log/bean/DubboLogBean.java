/*
 * Collects the monitoring data for one Dubbo call between consumer and provider in a mutable
 * holder. Callers fill it through setters, then formatLog renders every field into a single line
 * using a fixed MessageFormat template. An exception message is appended only when one is present.
 * Fields never set print as "null". The version defaults to "0" and the elapsed time to 0.
 */
package com.zalmevel.framework.log.bean;

import java.text.MessageFormat;

/** dubbo 服务提供者与调用者之间的监控日志信息 */
public class DubboLogBean {
    private  static final String COLON = ":";

    /** 服务调用方 - 服务提供者, IP:端口 */
    private String addressFrom;
    /**
     * Provider side of the call, paired with addressFrom as described in the comment above it.
     */
    private String addressTo;
    /** 发起时间 */
    private String launchTime;
    /** 接口类名称 */
    private String serviceName;
    /** 接口版本号 */
    private String serviceVersion = "0";
    /** 接口分组 */
    private String serviceGroup;
    /** 方法名 */
    private String methodName;
    /** 入参类型 */
    private String argsTypes;
    /** 耗时 */
    private long elapsedTime = 0;
    /** 入参参数 */
    private String invokeArgs;
    /** 响应结果 */
    private String response;
    /** 异常消息 */
    private String exceptionMsg;
    /** 当前为服务调用者 */
    private boolean isConsumer;
    /** 服务调用者应用 */
    private String consumerAppName;
    /** 服务提供者应用 */
    private String providerAppName;

    /**
     * Placeholders follow the argument order in formatLog. {3} to {6} form the path
     * service:version:group:method, {7} is the argument types, {8} the elapsed time, and {11} and
     * {12} the consumer and provider application names. A single quote added here would be treated
     * by MessageFormat as quoting, not as literal text.
     */
    private static final String LOG_TEMPLATE = "[{0} => {1}] [launchTime:{2}] [path:{3}:{4}:{5}:{6}]({7}), [elapse:{8}], [invokeArgs:{9}], [response:{10}], [{11} => {12}]";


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

    /**
     * elapsedTime is passed as a number, so MessageFormat applies locale grouping. For example,
     * 1234 prints as "1,234" in an English locale.
     */
    public String formatLog() {
        String log = MessageFormat.format(LOG_TEMPLATE,
            addressFrom, addressTo, launchTime,
            serviceName, serviceVersion, serviceGroup, methodName, argsTypes,
            elapsedTime,
            invokeArgs, response,
            consumerAppName, providerAppName);

        // Skips both null and empty messages, so a successful call ends right after the
        // application-name pair.
        if(exceptionMsg != null && exceptionMsg.length() > 0) {
            log += ", exception:" + exceptionMsg;
        }
        return log;
    }
}
