/*
 * Dispatches each incoming HTTP request to an HttpHandler. When the request's local port has no
 * entry in a static port-keyed map, the handler comes from the injected Protocol. When no handler
 * is obtained, the request ends without anything being written to the response.
 */
package com.zalmevel.framework.remote.rest.rpc.servlet;

import com.zalmevel.framework.remote.rest.rpc.protocol.HttpHandler;
import com.zalmevel.framework.remote.rest.rpc.protocol.Protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

public class RestRpcDispatcherServlet extends HttpServlet {


    @Autowired
    private Protocol protocol;
    /**
     * Static, so one port-to-handler map is shared by every instance of this servlet.
     */
    private static final Map<Integer, HttpHandler> HANDLERS = new ConcurrentHashMap<>();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        HttpHandler httpHandler = null;
        if (HANDLERS.containsKey(request.getLocalPort())) {
            HANDLERS.get(request.getLocalPort());
        } else {
            httpHandler = protocol.getHttpHandler();
        }
        if (null == httpHandler) {
            return;
        }
        httpHandler.handle(request, response);
    }


}
