/*
 * Overrides service itself, so a request of any HTTP method goes straight to the shared
 * HttpHandler instance and the per-method handlers of HttpServlet never run.
 */
package com.zalmevel.framework.remote.servlet;

import com.zalmevel.framework.remote.handler.HttpHandler;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The class RpcDispatcherServlet.
 *
 */
public class RpcDispatcherServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        HttpHandler.getInstance().handle(request, response);
    }

}
