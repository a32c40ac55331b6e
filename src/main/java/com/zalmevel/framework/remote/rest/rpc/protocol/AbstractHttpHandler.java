/*
 * Entry point for RPC HTTP calls: OPTIONS gets 200 and every method other than POST gets 500. For
 * a POST, the fixed invoke prefix is stripped from the request URI and the rest goes to the
 * subclass's invoke.
 */
package com.zalmevel.framework.remote.rest.rpc.protocol;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractHttpHandler implements HttpHandler {
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        if (request.getMethod().equalsIgnoreCase("OPTIONS")) {
            response.setStatus(200);
            return;
        }
        if (!request.getMethod().equalsIgnoreCase("POST")) {
            response.setStatus(500);
            return;
        }
        String uri = request.getRequestURI();
        // For example "/sapi/framework/server/rest/prc/invoke/a/b" becomes "a/b".
        // StringUtils.substringAfter returns an empty string when the prefix is missing.
        uri = StringUtils.substringAfter(uri, "/sapi/framework/server/rest/prc/invoke/");
        invoke(uri, request, response);
    }

    protected abstract void invoke(String uri, HttpServletRequest request, HttpServletResponse response) throws ServletException;

}
