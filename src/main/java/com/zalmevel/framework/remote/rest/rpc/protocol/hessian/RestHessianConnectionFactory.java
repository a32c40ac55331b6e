/*
 * Supplies Hessian with RestHessianClientConnection objects. The RestTemplate and extra headers
 * are set once on the factory, and every open call builds a fresh connection for the given URL
 * that shares the template and takes a copy of those headers.
 */
package com.zalmevel.framework.remote.rest.rpc.protocol.hessian;

import com.caucho.hessian.client.HessianConnection;
import com.caucho.hessian.client.HessianConnectionFactory;
import com.caucho.hessian.client.HessianProxyFactory;

import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

public class RestHessianConnectionFactory implements HessianConnectionFactory {
    private RestTemplate httpClient;
    private HessianProxyFactory hessianProxyFactory;
    private HttpHeaders headers;


    public RestHessianConnectionFactory() {
    }

    public void setTemplate(RestTemplate restTemplate) {
        this.httpClient = restTemplate;
    }

    public void setHessianProxyFactory(HessianProxyFactory factory) {
        this.hessianProxyFactory = factory;
    }

    public void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    public HessianConnection open(URL url) {
        RestHessianClientConnection httpClientConnection = new RestHessianClientConnection(this.httpClient, url);
        // addAll copies the entries into the connection's own HttpHeaders, so clearing them in
        // close leaves the factory's set untouched.
        httpClientConnection.addHeader(this.headers);

        return httpClientConnection;
    }
}
