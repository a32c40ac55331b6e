/*
 * Provides four named SLF4J loggers for REST and RPC calls on the consumer and provider sides,
 * plus builders for the lines written to them. The success and failure formatters combine
 * caller-supplied trace, name and path values with this application's name and host, taken from
 * RestContextEnv and RestUtils.getLocalHost. The Throwable helpers find the root cause and render
 * its stack frames as text.
 */
package com.zalmevel.framework.remote.utils;

import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.env.RestContextEnv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {

    /**
     * These are logger names rather than property keys, so a logging configuration can set levels
     * or outputs for each category on its own.
     */
    private final static String REST_CONSUMER_KEY = "sys.rest.path.consumer.log";
    private final static String REST_PROVIDER_KEY = "sys.rest.path.provider.log";
    private final static String REST__RPC_CONSUMER_KEY = "sys.rest.rpc.consumer.log";
    private final static String REST_RPC_PROVIDER_KEY = "sys.rest.rpc.provider.log";


    public final static Logger LOGGER_REST_CONSUMER = LoggerFactory.getLogger(REST_CONSUMER_KEY);
    public final static Logger LOGGER_REST_PROVIDER = LoggerFactory.getLogger(REST_PROVIDER_KEY);
    public final static Logger LOGGER_REST_RPC_CONSUMER = LoggerFactory.getLogger(REST__RPC_CONSUMER_KEY);
    public final static Logger LOGGER_REST_RPC_PROVIDER = LoggerFactory.getLogger(REST_RPC_PROVIDER_KEY);


    /**
     * Writes one line per frame as class.method(file:line), without the throwable's message or its
     * causes. An empty trace gives an empty string.
     */
    public static String printStackTrace(Throwable throwable) {
        StackTraceElement[] stackElements = throwable.getStackTrace();
        StringBuilder sb = new StringBuilder();
        if (null != stackElements) {
            for (int i = 0; i < stackElements.length; i++) {
                sb.append(stackElements[i].getClassName());
                sb.append(".").append(stackElements[i].getMethodName());
                sb.append("(").append(stackElements[i].getFileName()).append(":");
                sb.append(stackElements[i].getLineNumber() + ")").append("\n");
            }
        }
        return sb.toString();
    }

    public static Throwable getThrowableCause(Throwable cause) {

        // Returns the argument itself when it has no cause. Otherwise it follows getCause down the
        // chain, so A caused by B caused by C returns C.
        if (null == cause.getCause()) {
            return cause;
        } else {
            return getThrowableCause(cause.getCause());
        }
    }

    public static String formatConsumerSuccessInfo(String prefix, String traceId, String providerName, String providerIp, String path) {
        return prefix + " Consumer[" + traceId + "] & [" + RestContextEnv.getApplicationName() + "(" + RestUtils.getLocalHost() + ") -> " + providerName + "(" + providerIp + ")] & path[" + path + "]";
    }

    public static String formatConsumerFailInfo(String prefix, String path, String headers, String request, String message, String code) {
        String msg;
        // Only the SYSTEM_FAIL code gets the short form, which has no application name or host.
        // Any other code, including null, uses the full form below.
        if (SystemStatus.SYSTEM_FAIL.code().equals(code)) {
            msg = String.format("%s Consumer[%s] & path[%s] & headers[%s] & request[%s] \n errMsg ==> [%s]",
                    prefix, RestContextEnv.getRestTraceId(), path, headers, request, message);
        } else {
            msg = formatConsumerFailInfo(prefix, path, headers, request, message);
        }
        return msg;
    }

    public static String formatConsumerFailInfo(String prefix, String path, String headers, String request, String message) {
        // Consumer[...] holds the trace id, application name and local host, in that order.
        return String.format("%s Consumer[%s][%s][%s] & path[%s] & headers[%s] & request[%s] \n errMsg ==> [%s]",
                prefix, RestContextEnv.getRestTraceId(), RestContextEnv.getApplicationName(), RestUtils.getLocalHost(), path, headers, request, message);
    }

    public static String formatProviderFailInfo(String prefix, String traceId, String consumerName, String consumerIp, String path, String message) {
        // The arrow runs from the calling consumer to this application, which is the provider.
        return String.format("%s TraceId[%s] & [%s(%s) -> %s(%s)] & path[%s] ,errMsg ==> [%s]",
                prefix, traceId, consumerName, consumerIp, RestContextEnv.getApplicationName(), RestUtils.getLocalHost(), path, message);
    }

    public static String formatProviderFailInfo(Throwable ex) {
        // Only the root cause is formatted: its toString, its message again, then its frames. The
        // outer throwables in the chain do not appear.
        Throwable throwable = LogUtils.getThrowableCause(ex);
        String msg = printStackTrace(throwable);
        return String.format("%s: %s \n %s", throwable.toString(), throwable.getMessage(), msg);
    }

    public static String formatProviderSuccessInfo(String prefix, String traceId, String consumerName, String consumerIp, String path) {
        return prefix + " TraceId[" + traceId + "] & [" + consumerName + "(" + consumerIp + ") -> " + RestContextEnv.getApplicationName() + "(" + RestUtils.getLocalHost() + ")] & target[" + path + "]";
    }
}
