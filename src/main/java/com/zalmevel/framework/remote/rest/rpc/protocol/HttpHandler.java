/*
 * A single callback through which the servlet layer passes an RPC HTTP request and its response.
 * AbstractHttpHandler filters by method before delegating.
 */
package com.zalmevel.framework.remote.rest.rpc.protocol;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpHandler {

    /**
     * http请求逻辑处理
     *
     * @param request
     * @param response
     */
    void handle(HttpServletRequest request, HttpServletResponse response) throws ServletException;
}
