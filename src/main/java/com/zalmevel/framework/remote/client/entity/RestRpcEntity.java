/*
 * Describes which remote method to call, by service, group, version and method name, together with
 * the HTTP headers to send, and is passed as the first argument to the invoke methods of
 * RestRpcClient. An instance comes from the Lombok builder, the five-argument constructor, or the
 * empty constructor plus setters; nothing is validated and any field may stay null.
 */
package com.zalmevel.framework.remote.client.entity;

import lombok.Builder;
import org.springframework.http.HttpHeaders;

@Builder
public class RestRpcEntity {
    private String service;
    private String group;
    private String version;
    private String methodName;
    private HttpHeaders headers;
    public RestRpcEntity(){

    }

    /**
     * Parameters follow field declaration order, which is the order the generated builder passes
     * them in.
     */
    public RestRpcEntity(String service, String group, String version, String methodName, HttpHeaders headers){
        this.service = service;
        this.group = group;
        this.version = version;
        this.methodName = methodName;
        this.headers = headers;
    }


    public String getService() {
        return service;
    }

    public String getGroup() {
        return group;
    }

    public String getVersion() {
        return version;
    }

    public String getMethodName() {
        return methodName;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }
}
