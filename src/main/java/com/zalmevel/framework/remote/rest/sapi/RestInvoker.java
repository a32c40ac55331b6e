/*
 * Contract for invoking a REST endpoint of a named service and returning the response body,
 * converted to a plain class or a generic type reference; the path travels with the full URL so
 * implementations can decide how to route.
 */
package com.zalmevel.framework.remote.rest.sapi;

import com.zalmevel.framework.remote.rest.RestContext;

import java.io.IOException;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

public interface RestInvoker {



     <T> T invoke(RestContext restContext, String serviceName, String path, String url, HttpMethod httpMethod,
                        HttpEntity httpEntity, Class<T> responseType, Object... urlVariables) throws IOException;


     <T> T invoke(RestContext restContext, String serviceName, String path, String url, HttpMethod httpMethod, HttpEntity httpEntity, ParameterizedTypeReference<T> responseType,Object... urlVariables)throws IOException;
}
