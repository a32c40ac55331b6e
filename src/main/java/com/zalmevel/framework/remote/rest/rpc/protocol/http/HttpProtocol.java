/*
 * Exposes services over JSON-RPC with jsonrpc4j and builds JSON-RPC client proxies that call
 * through a Spring RestTemplate. formatRpcService stores one JsonRpcServer per service name.
 * RestHandler looks that server up on each request, registering the service when it is absent, and
 * lets the server read the JSON request and write the reply. createProxyProtocolFactory configures
 * a JsonRestProxyFactoryBean with the template, URL, interface and extra headers and returns the
 * proxy it builds.
 */
package com.zalmevel.framework.remote.rest.rpc.protocol.http;

import com.googlecode.jsonrpc4j.JsonRpcServer;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.rest.RestContext;
import com.zalmevel.framework.remote.rest.rpc.protocol.AbstractHttpHandler;
import com.zalmevel.framework.remote.rest.rpc.protocol.AbstractProtocol;
import com.zalmevel.framework.remote.rest.rpc.protocol.HttpHandler;
import com.zalmevel.framework.remote.rest.rpc.protocol.RpcElement;
import com.zalmevel.framework.remote.rest.rpc.protocol.http.jsonrpc.JsonRestProxyFactoryBean;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;

public class HttpProtocol extends AbstractProtocol {

    public static final String BEAN_NAME = "frameworkRpcHttp";

    /**
     * Keyed by service name; a later put under the same name replaces the earlier server.
     */
    private final Map<String, JsonRpcServer> skeletonMap = new ConcurrentHashMap<>();

    @Override
    public HttpHandler getProtocolHandler() {
        // Each call returns a new handler that reads this protocol's skeletonMap through the
        // inner-class reference.
        return new RestHandler();
    }

    @Override
    protected void formatRpcService(RpcElement rpcElement) {
        this.skeletonMap.put(rpcElement.getRpcService(),
                new JsonRpcServer(rpcElement.getTarget(), rpcElement.getType()));
    }

    @Override
    protected <T> T createProxyProtocolFactory(Class<T> serviceType, URL url, RestContext restContext,HttpHeaders extraHttpHeaders) {
        JsonRestProxyFactoryBean<T> jsonRestProxyFactoryBean=new JsonRestProxyFactoryBean<>();
        jsonRestProxyFactoryBean.setRestTemplate(restContext.getRestTemplate());
        // toSingleValueMap keeps only the first value of each header, so a header sent with
        // several values loses all but the first.
        jsonRestProxyFactoryBean.setExtraHttpHeaders(extraHttpHeaders.toSingleValueMap());
        jsonRestProxyFactoryBean.setServiceUrl(url.toExternalForm());
        jsonRestProxyFactoryBean.setServiceInterface(serviceType);

        // Called after every property is set and before getObject, as the factory-bean lifecycle
        // expects for a bean created outside a container.
        jsonRestProxyFactoryBean.afterPropertiesSet();
        return jsonRestProxyFactoryBean.getObject();
    }

    private class RestHandler extends AbstractHttpHandler {

        @Override
        protected void invoke(String rpcService, HttpServletRequest request, HttpServletResponse response) throws ServletException {

            // An unknown name triggers publishRpcService, and the map is read again afterwards
            // instead of assuming that publishing succeeded.
            if (!skeletonMap.containsKey(rpcService))
                HttpProtocol.this.publishRpcService(rpcService);

            JsonRpcServer skeleton = skeletonMap.get(rpcService);
            if (null == skeleton) {
                // Not-found handling matches the Hessian handler: a numeric status parsed from the
                // enum code and an empty body.
                response.setStatus(Integer.parseInt(SystemStatus.RPC_SER_NOT_FIND.code()));
                return;
            }
            try {
                skeleton.handle(request, response);
            } catch (Throwable e) {
                // Any failure from the JSON-RPC server, including Errors, is rethrown as a
                // ServletException that keeps the cause.
                throw new ServletException(e);
            }
        }
    }
}
