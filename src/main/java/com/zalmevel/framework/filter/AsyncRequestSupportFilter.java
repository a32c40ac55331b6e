/*
 * Wraps each request once, at near-highest filter precedence, in an AsyncRequestSupportWrapper.
 * The wrapper is tagged with the current thread id and a copy of the parameter map, then passed
 * down the chain so later off-thread parameter reads are caught.
 */
package com.zalmevel.framework.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.OncePerRequestFilter;

@Order(Ordered.HIGHEST_PRECEDENCE + 1)
@Configuration
public class AsyncRequestSupportFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		AsyncRequestSupportWrapper requestWrapper = new AsyncRequestSupportWrapper(request);
		// The id must be set before the chain runs, because the wrapper treats a null id as an
		// off-thread read and would reject every parameter call.
		requestWrapper.setMainId(Thread.currentThread().getId());
		requestWrapper.setParameterMapCache(request.getParameterMap());
		filterChain.doFilter(requestWrapper, response);
	}
}
