/*
 * Captures routing data from each HTTP request into per-thread state before the rest of the filter
 * chain runs, and clears that state afterwards. When HTTP routing is switched on, the request URI,
 * a client IP and a configured subset of request headers are stored through
 * ServiceRouteThreadLocal, for reading later on the same thread. The headers to keep come from
 * ServiceRouteAPI.getHttpHeaders(), a map from each incoming header name to the name it is stored
 * under. A failure while capturing is logged and the request still proceeds.
 */
package com.zalmevel.framework.servicegovernance.filter;

import com.zalmevel.framework.servicegovernance.route.ServiceRouteAPI;
import com.zalmevel.framework.utils.HttpRequestUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 服务治理/灰度/http/过滤器
 */
@Component("_serviceRouteHttpFilter_")
public class ServiceRouteHttpFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(ServiceRouteHttpFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    /**
     * Capture runs before the chain and removal sits in finally, so the thread's state is cleared
     * even when downstream code throws; without that, the next request handled by this thread
     * would see this request's path and headers.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        // 从请求中获取参数
        setHttpParam(request);
        try {
            // 执行下一个FilterChain的doFilter()
            chain.doFilter(request, response);
        } finally {
            // A failure here is only logged, so it cannot replace an exception already thrown by
            // the chain.
            try {
                // 清除ThreadLocal中的参数，否则会内存泄漏
                ServiceRouteThreadLocal.remove();
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    @Override
    public void destroy() {

    }

    private void setHttpParam(ServletRequest request) {
        try {
            if (ServiceRouteAPI.isHttpAvailable()) {
                // The cast assumes an HTTP request; a ClassCastException from any other kind of
                // request is caught and logged below.
                HttpServletRequest servletRequest = (HttpServletRequest) request;
                // 访问地址
                ServiceRouteThreadLocal.setPath(servletRequest.getRequestURI());
                // 客户端IP
                ServiceRouteThreadLocal.setClientIp(getClientIp(servletRequest));
                // http请求头
                HttpHeaders httpHeaders = buildHeaders(servletRequest);
                if (httpHeaders != null) {
                    ServiceRouteThreadLocal.setHeaders(httpHeaders);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * A non-blank value in the _clientIp header wins; a missing or whitespace-only header falls
     * back to HttpRequestUtils.
     */
    private String getClientIp(HttpServletRequest request) {
        // 调用方（如网关）可以设置"_clientIp"的标签（即http请求头）的方式，传递客户端IP地址
        String clientIp = request.getHeader(ServiceRouteThreadLocal._CLIENT_IP);
        return StringUtils.isNotBlank(clientIp) ? clientIp : HttpRequestUtils.getClientIp();
    }

    private HttpHeaders buildHeaders(HttpServletRequest request) {
        final Map<String, String> httpHeaders = ServiceRouteAPI.getHttpHeaders();
        // Returning null when no mapping is configured makes the caller skip setHeaders. Example:
        // mapping {x-user -> route-user} with request header x-user: 42 stores route-user: 42, and
        // absent or empty headers are left out.
        if (CollectionUtils.isEmpty(httpHeaders)) {
            return null;
        }
        HttpHeaders routeHttpHeaders = new HttpHeaders();
        httpHeaders.forEach((headerName, routeHeaderName) -> {
            String headerValue = request.getHeader(headerName);
            if (StringUtils.isNotEmpty(headerValue)) {
                // 以路由请求头名称保存请求头的值
                routeHttpHeaders.add(routeHeaderName, headerValue);
            }
        });
        return routeHttpHeaders;
    }
}
