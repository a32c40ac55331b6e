/*
 * Routes calls for the single-application deployment, and reports `BalancerStrategy.PATH` as its
 * balancer mode. The service name still comes from `QueryServiceClient` by path, exactly as in
 * `MicroservicesRestClient`. Each `RestClient` verb method forwards to the inherited `execute`
 * with a fixed `HttpMethod`. Tracing, headers, invoking and error wrapping are all handled by
 * `AbstractRestClient`.
 */
package com.zalmevel.framework.remote.client.path;

import com.zalmevel.framework.remote.client.rest.RestClient;
import com.zalmevel.framework.remote.ribbon.balancer.QueryServiceClient;
import com.zalmevel.framework.remote.ribbon.enums.BalancerStrategy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * 通过单体应用部署
 * 调用单体应用
 */
public class MonomerRestClient extends AbstractRestClient implements RestClient {

    /** Bean名称 **/
    public final static String BEAN_NAME = "weaverMonomerRestClient";

    /**
     * Injected by Spring; it supplies the service name for every call made through this client.
     */
    @Autowired
    private QueryServiceClient queryServiceClient;

    /**
     * Receives the path with its variables already substituted, so the lookup sees concrete values
     * rather than placeholders.
     */
    @Override
    protected String getServiceName(String path, HttpHeaders headers, Object request) {
        return queryServiceClient.queryServiceNameByPath(path, headers, request);
    }

    /**
     * Returning `PATH` rather than `SERVICE_NAME` is this class's only behavioral difference from
     * `MicroservicesRestClient`.
     */
    @Override
    protected BalancerStrategy getBalancerMode() {
        return BalancerStrategy.PATH;
    }

    //##########################GET###############################

    @Override
    public <T> T getForObject(HttpHeaders httpHeaders, String path, Object request, Class<T> responseType, Object... urlVariables) {
        // The caller's headers go into `execute`, which passes them to `getHttpHeaders` to add the
        // retry settings from the matched `RestContext`.
        return super.execute(HttpMethod.GET, request, httpHeaders, responseType, path, urlVariables);
    }

    @Override
    public <T> T getForObject(HttpHeaders httpHeaders, String path, Object request, ParameterizedTypeReference<T> responseType, Object... urlVariables) {
        // The `ParameterizedTypeReference` form keeps generic type arguments for the response.
        return super.execute(HttpMethod.GET, request, httpHeaders, responseType, path, urlVariables);
    }

    @Override
    public <T> T getForObject(String path, Object request, Class<T> responseType, Object... urlVariables) {
        // Null headers here; a failure before `getHttpHeaders` runs leaves them null in the error
        // log.
        return super.execute(HttpMethod.GET, request, null, responseType, path, urlVariables);
    }

    @Override
    public <T> T getForObject(String path, Object request, ParameterizedTypeReference<T> responseType, Object... urlVariables) {
        return super.execute(HttpMethod.GET, request, null, responseType, path, urlVariables);
    }

    //##########################POST###############################

    @Override
    public <T> T postForObject(HttpHeaders httpHeaders, String path, Object request, Class<T> responseType, Object... urlVariables) {
        // POST with caller headers; `urlVariables` fill path placeholders before the config
        // lookup.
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
        // PUT forwards exactly like POST, with only the method changed.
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
        // DELETE sends the request object in the entity just as the other methods do.
        return super.execute(HttpMethod.DELETE, request, httpHeaders, responseType, path, urlVariables);
    }

    /**
     * Named `deleteObject` as the interface declares, unlike the other three DELETE variants.
     */
    @Override
    public <T> T deleteObject(HttpHeaders httpHeaders, String path, Object request, ParameterizedTypeReference<T> responseType, Object... urlVariables) {
        return super.execute(HttpMethod.DELETE, request, httpHeaders, responseType, path, urlVariables);
    }

    @Override
    public <T> T deleteForObject(String path, Object request, Class<T> responseType, Object... urlVariables) {
        // Headerless DELETE leaves header construction to `execute`.
        return super.execute(HttpMethod.DELETE, request, null, responseType, path, urlVariables);
    }

    @Override
    public <T> T deleteForObject(String path, Object request, ParameterizedTypeReference<T> responseType, Object... urlVariables) {
        // Any failure surfaces as `RemoteException` from `execute`, already logged to the REST
        // consumer logger.
        return super.execute(HttpMethod.DELETE, request, null, responseType, path, urlVariables);
    }
}
