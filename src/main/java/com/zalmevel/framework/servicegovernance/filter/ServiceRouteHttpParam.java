/*
 * Mutable holder for one request's routing data: client IP, request path, headers captured from
 * HTTP, and a plain string map that code can fill directly. httpHeaders starts as an empty
 * HttpHeaders while headerMap starts null, so readers must handle a null map. Equality, hashing
 * and the text form all cover the same four fields through the getters.
 */
package com.zalmevel.framework.servicegovernance.filter;

import java.util.Map;

import org.springframework.http.HttpHeaders;

/**
 * 服务治理/灰度/http/参数bean
 */
public class ServiceRouteHttpParam {

    /**
     * 客户端IP
     */
    private String clientIp;
    /**
     * 请求路径
     */
    private String path;
    /**
     * 请求头
     */
    private HttpHeaders httpHeaders = new HttpHeaders();
    /**
     * 请求头Map
     */
    private Map<String, String> headerMap;

    public String getClientIp() {
        return clientIp;
    }

    public String getPath() {
        return path;
    }

    public HttpHeaders getHttpHeaders() {
        return httpHeaders;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public void setClientIp(final String clientIp) {
        this.clientIp = clientIp;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    /**
     * Null is accepted and replaces the default empty headers; getRouteHeaders in
     * ServiceRouteThreadLocal checks for it.
     */
    public void setHttpHeaders(final HttpHeaders httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    /**
     * The map is stored by reference, and ServiceRouteThreadLocal.setHeaderMap later puts entries
     * into it, so a map set here must accept put.
     */
    public void setHeaderMap(final Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    /**
     * Compares the four fields in order with null-safe equals, stopping at the first difference.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ServiceRouteHttpParam)) {
            return false;
        }
        final ServiceRouteHttpParam other = (ServiceRouteHttpParam) o;
        // Asking the other object whether it accepts this one keeps equals symmetric if a subclass
        // narrows canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$clientIp = this.getClientIp();
        final Object other$clientIp = other.getClientIp();
        if (this$clientIp == null ? other$clientIp != null : !this$clientIp.equals(other$clientIp)) {
            return false;
        }
        final Object this$path = this.getPath();
        final Object other$path = other.getPath();
        if (this$path == null ? other$path != null : !this$path.equals(other$path)) {
            return false;
        }
        final Object this$httpHeaders = this.getHttpHeaders();
        final Object other$httpHeaders = other.getHttpHeaders();
        if (this$httpHeaders == null ? other$httpHeaders != null : !this$httpHeaders.equals(other$httpHeaders)) {
            return false;
        }
        final Object this$headerMap = this.getHeaderMap();
        final Object other$headerMap = other.getHeaderMap();
        if (this$headerMap == null ? other$headerMap != null : !this$headerMap.equals(other$headerMap)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ServiceRouteHttpParam;
    }

    /**
     * Folds each field as result * 59 plus its hash, with 43 standing for null. With all four
     * fields null: 1*59+43=102, 102*59+43=6061, 6061*59+43=357642, 357642*59+43=21100921.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $clientIp = this.getClientIp();
        result = result * PRIME + ($clientIp == null ? 43 : $clientIp.hashCode());
        final Object $path = this.getPath();
        result = result * PRIME + ($path == null ? 43 : $path.hashCode());
        final Object $httpHeaders = this.getHttpHeaders();
        result = result * PRIME + ($httpHeaders == null ? 43 : $httpHeaders.hashCode());
        final Object $headerMap = this.getHeaderMap();
        result = result * PRIME + ($headerMap == null ? 43 : $headerMap.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ServiceRouteHttpParam(clientIp=" + this.getClientIp() + ", path=" + this.getPath() + ", httpHeaders=" + this.getHttpHeaders() + ", headerMap=" + this.getHeaderMap() + ")";
    }
}
