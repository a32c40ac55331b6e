/*
 * Extends RpcParams with group and version strings, the arguments and their type names for a REST
 * call, and the reflective Method and target bean they concern; the deprecated
 * RestRpcClient.doInvoke overloads take an instance of it. Because RpcParams is Serializable, Java
 * serialization keeps the strings and arguments but drops the transient method and bean, so both
 * are null on a deserialized copy.
 */
package com.zalmevel.framework.remote.client.entity;

import java.lang.reflect.Method;

public class RestRpcParams extends RpcParams {

    /**
     * group
     */
    private String group;

    /**
     * version
     */
    private String version;

    /**
     * rest params
     */
    private Object[] restArguments;

    /**
     * rest parameterTypes
     */
    private String[] restParameterTypes;

    /**
     * method
     */
    private transient Method method;

    /**
     * bean
     */
    private transient Object bean;

    /**
     * Fills only the fields declared here; inherited RpcParams fields stay null until their
     * setters are called.
     */
    public RestRpcParams(String group, String version, Object[] restArguments, String[] restParameterTypes, Method method, Object bean){
        this.group = group;
        this.version = version;
        this.restArguments = restArguments;
        this.restParameterTypes = restParameterTypes;
        this.method = method;
        this.bean = bean;
    }

    public RestRpcParams(){}

    public String getGroup() {
        return group;
    }

    public String getVersion() {
        return version;
    }

    public Object[] getRestArguments() {
        return restArguments;
    }

    public String[] getRestParameterTypes() {
        return restParameterTypes;
    }

    public Method getMethod() {
        return method;
    }

    public Object getBean() {
        return bean;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRestArguments(Object[] restArguments) {
        this.restArguments = restArguments;
    }

    public void setRestParameterTypes(String[] restParameterTypes) {
        this.restParameterTypes = restParameterTypes;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setBean(Object bean) {
        this.bean = bean;
    }
}
