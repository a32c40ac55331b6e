/*
 * Holds the data of one remote call: target service names, attachments, argument values and the
 * method name, plus reflective parameter, return and owner types. Instances come from the
 * all-arguments constructor, the empty constructor with setters, or builder(), whose build() hands
 * its collected fields to that constructor in declaration order. Every field is mutable and null
 * unless set. Setters and builder steps store the given array or map reference itself, so later
 * changes made by the caller show through.
 */
package com.zalmevel.framework.remote.client.entity;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;

public class RpcParams implements Serializable {

    private String targetServiceUniqueName ;
    private Map<String, Object> attachments ;
    /**
     * Serializing the instance also serializes this array and the attachments map, so each element
     * and map value must itself be serializable or ObjectOutputStream throws
     * NotSerializableException.
     */
    private Object[] arguments ;
    /**
     * Transient, like returnTypes and type, so Java serialization writes only the strings, the
     * attachments map and the arguments. These three fields are null on a deserialized instance.
     */
    private transient Class<?>[] parameterTypes ;
    private String methodName ;

    private String serviceName ;
    private String protocolServiceKey ;

    private transient Type[] returnTypes;
    private transient Class<?> type;

    /**
     * Parameter order is the order build() passes the builder's fields; swapping two same-typed
     * strings here, such as methodName and serviceName, would compile and silently misassign them.
     */
    public RpcParams(String targetServiceUniqueName, Map<String, Object> attachments, Object[] arguments, Class<?>[] parameterTypes, String methodName, String serviceName, String protocolServiceKey, Type[] returnTypes, Class<?> type){
        this.targetServiceUniqueName = targetServiceUniqueName;
        this.attachments = attachments;
        this.arguments = arguments;
        this.parameterTypes = parameterTypes;
        this.methodName = methodName;
        this.serviceName = serviceName;
        this.protocolServiceKey = protocolServiceKey;
        this.returnTypes = returnTypes;
        this.type = type;
    }

    public RpcParams(){}

    /**
     * Each call returns a new, empty builder; the builder's package-private constructor makes this
     * the only way to get one from outside this package.
     */
    public static RpcParamsBuilder builder() {
        return new RpcParamsBuilder();
    }


    public String getTargetServiceUniqueName() {
        return targetServiceUniqueName;
    }

    public Map<String, Object> getAttachments() {
        return attachments;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getProtocolServiceKey() {
        return protocolServiceKey;
    }

    public Type[] getReturnTypes() {
        return returnTypes;
    }

    public Class<?> getType() {
        return type;
    }

    public void setTargetServiceUniqueName(String targetServiceUniqueName) {
        this.targetServiceUniqueName = targetServiceUniqueName;
    }

    public void setAttachments(Map<String, Object> attachments) {
        this.attachments = attachments;
    }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    public void setParameterTypes(Class<?>[] parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setProtocolServiceKey(String protocolServiceKey) {
        this.protocolServiceKey = protocolServiceKey;
    }

    public void setReturnTypes(Type[] returnTypes) {
        this.returnTypes = returnTypes;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    /**
     * Mirrors the nine fields of RpcParams; each setter-style method returns this so calls chain,
     * and any field never given stays null in the built instance.
     */
    public static class RpcParamsBuilder {
        private String targetServiceUniqueName;
        private Map<String, Object> attachments;
        private Object[] arguments;
        private Class<?>[] parameterTypes;
        private String methodName;
        private String serviceName;
        private String protocolServiceKey;
        private Type[] returnTypes;
        private Class<?> type;

        RpcParamsBuilder() {
        }

        public RpcParamsBuilder targetServiceUniqueName(String targetServiceUniqueName) {
            this.targetServiceUniqueName = targetServiceUniqueName;
            return this;
        }

        public RpcParamsBuilder attachments(Map<String, Object> attachments) {
            this.attachments = attachments;
            return this;
        }

        public RpcParamsBuilder arguments(Object[] arguments) {
            this.arguments = arguments;
            return this;
        }

        public RpcParamsBuilder parameterTypes(Class<?>[] parameterTypes) {
            this.parameterTypes = parameterTypes;
            return this;
        }

        public RpcParamsBuilder methodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        public RpcParamsBuilder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public RpcParamsBuilder protocolServiceKey(String protocolServiceKey) {
            this.protocolServiceKey = protocolServiceKey;
            return this;
        }

        public RpcParamsBuilder returnTypes(Type[] returnTypes) {
            this.returnTypes = returnTypes;
            return this;
        }

        public RpcParamsBuilder type(Class<?> type) {
            this.type = type;
            return this;
        }

        /**
         * Creates a new RpcParams on every call, so one builder can produce several instances, but
         * they share the same array and map references.
         */
        public RpcParams build() {
            return new RpcParams(this.targetServiceUniqueName, this.attachments, this.arguments, this.parameterTypes, this.methodName, this.serviceName, this.protocolServiceKey, this.returnTypes, this.type);
        }

        /**
         * Arrays go through Arrays.deepToString, so nested arrays print their contents and a null
         * array prints null; the map and type rely on their own toString.
         */
        public String toString() {
            return "RpcParams.RpcParamsBuilder(targetServiceUniqueName=" + this.targetServiceUniqueName + ", attachments=" + this.attachments + ", arguments=" + Arrays.deepToString(this.arguments) + ", parameterTypes=" + Arrays.deepToString(this.parameterTypes) + ", methodName=" + this.methodName + ", serviceName=" + this.serviceName + ", protocolServiceKey=" + this.protocolServiceKey + ", returnTypes=" + Arrays.deepToString(this.returnTypes) + ", type=" + this.type + ")";
        }
    }
}
