/*
 * A servlet filter that registers each matching HTTP request in ServiceRequestAPI while the rest
 * of the filter chain runs. It drops the entry when the chain returns or throws.
 * OncePerRequestFilter keeps a forwarded or included dispatch of the same request from adding a
 * second entry.
 */
package com.zalmevel.framework.shutdown.filter;

import com.zalmevel.framework.shutdown.ServiceRequestAPI;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.OncePerRequestFilter;

@Configuration
@Order(2147483427)
public class ServiceRequestHttpFilter extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(ServiceRequestHttpFilter.class);


    @Override
    protected void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, FilterChain filterChain) throws ServletException, IOException {
        // getRequestURI leaves out the query string, so patterns match the path only. For example,
        // "/api/user/1?x=2" is tested as "/api/user/1".
        String requestURI = httpServletRequest.getRequestURI();
        // A fresh key is made for every request, even one that is not added, so the remove below
        // always has a key to try.
        String uuid = ServiceRequestAPI.randomUUID(Thread.currentThread().getId());

        add(uuid, requestURI);
        try {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
        } finally {
            remove(uuid);
        }
    }

    /**
     * 新增请求至Map
     *
     * @param uuid
     * @param requestURI
     */
    private void add(String uuid, String requestURI) {
        // The enabled switch, the prefix test and the include/exclude patterns all decide here. A
        // request that fails any of them runs untracked.
        if (ServiceRequestAPI.isPathMatch(requestURI)) {
            ServiceRequestAPI.add(uuid, "http", requestURI);
        }
    }

    /**
     * 请求返回后 将请求从Map删除
     *
     * @param uuid
     */
    private void remove(String uuid) {
        // Removed whatever the settings are now, since they may have changed while the request ran.
        // Removing an absent key does nothing.
        ServiceRequestAPI.remove(uuid);
    }

}
