/*
 * Provides a base for HTTP rate-limit filters. The once-per-request servlet hook forwards to an
 * abstract doFilter, where a subclass decides whether to continue the chain or answer the request
 * itself.
 */
package com.zalmevel.framework.limit;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractHttpLimitFilter extends AbstractLimitFilter {
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        doFilter(request, response, filterChain);
    }

    protected abstract void doFilter(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException;
}
