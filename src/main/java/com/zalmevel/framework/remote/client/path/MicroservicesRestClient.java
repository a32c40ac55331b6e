/*
 * Resolves each call's target service by asking `QueryServiceClient`, and reports
 * `BalancerStrategy.SERVICE_NAME` as its balancer mode. It maps the `RestClient` GET, POST, PUT
 * and DELETE variants onto the inherited `execute`, fixing the HTTP method for each. All the work
 * of tracing, header building, invoking and error wrapping happens in `AbstractRestClient`.
 */
package com.zalmevel.framework.remote.client.path;

import com.zalmevel.framework.remote.client.rest.RestClient;
import com.zalmevel.framework.remote.ribbon.balancer.QueryServiceClient;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * 通过spring.application.name服务名称作为业务发现的机制
 * 调用微服务系统
 */
public class MicroservicesRestClient extends AbstractRestClient implements RestClient {

    private final static Logger log = LoggerFactory.getLogger(MicroservicesRestClient.class);

    /** Bean名称 **/
    public final static String BEAN_NAME = "weaverMicroservicesRestClient";
    /**
     * Injected by Spring; its path-to-service lookup is the whole of this class's own routing
     * logic.
     */
    @Autowired
    private QueryServiceClient queryServiceClient;

    /**
     * Called from `execute` with the converted path, the built headers and the raw request, once
     * per call.
     */
    @Override
    protected String getServiceName(String path, HttpHeaders headers, Object request) {
        return queryServiceClient.queryServiceNameByPath(path, headers, request);
    }

    /**
     * `SERVICE_NAME` is the only thing separating this class from `MonomerRestClient`, which
     * returns `PATH` from the same hook.
     */
    @Override
    protected BalancerStrategy getBalancerMode() {
        return BalancerStrategy.SERVICE_NAME;
    }

    //##########################GET###############################

    @Override
    public <T> T getForObject(HttpHeaders httpHeaders, String path, Object request, Class<T> responseType, Object... urlVariables) {
        // GET still passes the request object, which `execute` puts into the HTTP entity alongside
        // the headers.
        return super.execute(HttpMethod.GET, request, httpHeaders, responseType, path, urlVariables);
    }

    @Override
    public <T> T getForObject(HttpHeaders httpHeaders, String path, Object request, ParameterizedTypeReference<T> responseType, Object... urlVariables) {
        // Generic response types, such as lists, go through the `ParameterizedTypeReference`
        // overload of `execute`.
        return super.execute(HttpMethod.GET, request, httpHeaders, responseType, path, urlVariables);
    }

    @Override
    public <T> T getForObject(String path, Object request, Class<T> responseType, Object... urlVariables) {
        // Passing null headers leaves `getHttpHeaders` to build them. If a failure comes before
        // that, the error log shows null headers.
        return super.execute(HttpMethod.GET, request, null, responseType, path, urlVariables);
    }

    @Override
    public <T> T getForObject(String path, Object request, ParameterizedTypeReference<T> responseType, Object... urlVariables) {
        return super.execute(HttpMethod.GET, request, null, responseType, path, urlVariables);
    }

    //##########################POST###############################

    @Override
    public <T> T postForObject(HttpHeaders httpHeaders, String path, Object request, Class<T> responseType, Object... urlVariables) {
        // POST is also the method `execute` falls back to when given null, but here it is set
        // explicitly.
        return super.execute(HttpMethod.POST, request, httpHeaders, responseType, path, urlVariables);
    }

    @Override
    public <T> T postForObject(HttpHeaders httpHeaders, String path, Object request, ParameterizedTypeReference<T> responseType, Object... urlVariables) {
        return super.execute(HttpMethod.POST, request, httpHeaders, responseType, path, urlVariables);
    }

    @Override
    public <T> T postForObject(String path, Object request, Class<T> responseType, Object... urlVariables) {
        return super.execute(HttpMethod.POST, request, null, responseType, path, urlVariables);
    }

    @Override
    public <T> T postForObject(String path, Object request, ParameterizedTypeReference<T> responseType, Object... urlVariables) {
        return super.execute(HttpMethod.POST, request, null, responseType, path, urlVariables);
    }

    //##########################PUT###############################

    @Override
    public <T> T putForObject(HttpHeaders httpHeaders, String path, Object request, Class<T> responseType, Object... urlVariables) {
        // PUT variants mirror the POST ones, differing only in the fixed method.
        return super.execute(HttpMethod.PUT, request, httpHeaders, responseType, path, urlVariables);
    }

    @Override
    public <T> T putForObject(HttpHeaders httpHeaders, String path, Object request, ParameterizedTypeReference<T> responseType, Object... urlVariables) {
        return super.execute(HttpMethod.PUT, request, httpHeaders, responseType, path, urlVariables);
    }

    @Override
    public <T> T putForObject(String path, Object request, Class<T> responseType, Object... urlVariables) {
        return super.execute(HttpMethod.PUT, request, null, responseType, path, urlVariables);
    }

    @Override
    public <T> T putForObject(String path, Object request, ParameterizedTypeReference<T> responseType, Object... urlVariables) {
        return super.execute(HttpMethod.PUT, request, null, responseType, path, urlVariables);
    }

    //##########################DELETE###############################

    @Override
    public <T> T deleteForObject(HttpHeaders httpHeaders, String path, Object request, Class<T> responseType, Object... urlVariables) {
        // Sends DELETE with the request object as the entity body, like the other verbs.
        return super.execute(HttpMethod.DELETE, request, httpHeaders, responseType, path, urlVariables);
    }

    @Override
    public <T> T deleteObject(HttpHeaders httpHeaders, String path, Object request, ParameterizedTypeReference<T> responseType, Object... urlVariables) {
        return super.execute(HttpMethod.DELETE, request, httpHeaders, responseType, path, urlVariables);
    }

    @Override
    public <T> T deleteForObject(String path, Object request, Class<T> responseType, Object... urlVariables) {
        // The headerless variants pass null and rely on `execute` to create the headers.
        return super.execute(HttpMethod.DELETE, request, null, responseType, path, urlVariables);
    }

    @Override
    public <T> T deleteForObject(String path, Object request, ParameterizedTypeReference<T> responseType, Object... urlVariables) {
        return super.execute(HttpMethod.DELETE, request, null, responseType, path, urlVariables);
    }
}
