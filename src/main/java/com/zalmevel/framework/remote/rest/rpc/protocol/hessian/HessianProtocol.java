/*
 * Exposes services over Hessian and builds Hessian client proxies that send their calls through a
 * Spring RestTemplate. On the server side, formatRpcService stores one skeleton per service name.
 * HessianHandler looks that skeleton up on each request, registering the service on first use, and
 * decodes the Hessian body against it. On the client side, createProxyProtocolFactory wires a
 * RestHessianConnectionFactory into a HessianProxyFactory, so each proxy call becomes a POST that
 * carries the given extra headers. Both sides use the serializer factory returned by
 * CustomHessian2SerializerFactory.getInstance().
 */
package com.zalmevel.framework.remote.rest.rpc.protocol.hessian;

import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.services.server.ServiceContext;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.rest.RestContext;
import com.zalmevel.framework.remote.rest.rpc.protocol.AbstractHttpHandler;
import com.zalmevel.framework.remote.rest.rpc.protocol.AbstractProtocol;
import com.zalmevel.framework.remote.rest.rpc.protocol.HttpHandler;
import com.zalmevel.framework.remote.rest.rpc.protocol.RpcElement;

import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;

public class HessianProtocol extends AbstractProtocol {

    public static final String BEAN_NAME = "frameworkRpcHessian";

    /**
     * Keyed by service name and read from request threads; a put under a name that is already
     * stored replaces the earlier skeleton.
     */
    private final Map<String, CustomHessianSkeleton> skeletonMap = new ConcurrentHashMap<>();


    @Override
    public HttpHandler getProtocolHandler() {
        // Each call returns a new handler, which reads this protocol's skeletonMap through the
        // inner-class reference.
        return new HessianHandler();
    }

    @Override
    protected void formatRpcService(RpcElement rpcElement) {

        this.skeletonMap.put(rpcElement.getRpcService(),
                new CustomHessianSkeleton(rpcElement.getTarget(), rpcElement.getType()));
    }

    @Override
    protected <T> T createProxyProtocolFactory(Class<T> serviceType, URL url, RestContext restContext,HttpHeaders extraHttpHeaders) {
        try {


            RestHessianConnectionFactory restRpcConnectionFactory = new RestHessianConnectionFactory();
            restRpcConnectionFactory.setTemplate(restContext.getRestTemplate());
            restRpcConnectionFactory.setHeaders(extraHttpHeaders);

            HessianProxyFactory factory = new HessianProxyFactory();
            // Requests use Hessian 2 framing, matching the Hessian 2 serializer factory used on
            // both ends.
            factory.setHessian2Request(true);
            factory.setConnectionFactory(restRpcConnectionFactory);
            // 客户端与服务端使用同一个序列化工厂
            factory.setSerializerFactory(CustomHessian2SerializerFactory.getInstance());

            // 允许调用重载方法
            factory.setOverloadEnabled(true);

            // The proxy posts to the URL's external string form; the cast is unchecked, but create
            // builds the proxy for serviceType.
            return (T)factory.create(serviceType, url.toExternalForm());
        } catch (Throwable e) {
            // Any failure, including Errors, surfaces as an unchecked IllegalStateException that
            // keeps the cause.
            throw new IllegalStateException(e);
        }
    }

    private class HessianHandler extends AbstractHttpHandler {

        @Override
        protected void invoke(String rpcService, HttpServletRequest request, HttpServletResponse response) throws ServletException {

            // An unknown name triggers publishRpcService, and the map is read again afterwards
            // instead of assuming that publishing succeeded.
            if (!skeletonMap.containsKey(rpcService))
                HessianProtocol.this.publishRpcService(rpcService);

            CustomHessianSkeleton skeleton = skeletonMap.get(rpcService);
            if (null == skeleton) {
                // The status comes from parsing the enum's string code, so that code must be
                // numeric or parseInt throws; no body is written.
                response.setStatus(Integer.parseInt(SystemStatus.RPC_SER_NOT_FIND.code()));
                return;
            }
            try {
                // Binds the request and response to Hessian's per-thread ServiceContext for the
                // call; end in the finally block clears it even when the service throws.
                ServiceContext.begin(request, response, request.getPathInfo(), null);
                ServiceContext serviceContext = ServiceContext.getContext();
                //重新设置报文头（从请求头重新复制header）
                Enumeration<String> headerNames = request.getHeaderNames();
                while (headerNames.hasMoreElements()){
                    String headerName = headerNames.nextElement();
                    serviceContext.addHeader(headerName, request.getHeader(headerName));
                }

                // The skeleton reads the Hessian call from the request body and writes the reply
                // straight to the response stream.
                skeleton.invoke(request.getInputStream(), response.getOutputStream(),
                        CustomHessian2SerializerFactory.getInstance());

            } catch (Throwable e) {
                throw new ServletException(e);
            } finally {
                ServiceContext.end();
            }
        }
    }
}
