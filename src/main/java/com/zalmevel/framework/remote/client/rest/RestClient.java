/*
 * Declares a synchronous HTTP client contract whose GET, POST, PUT and DELETE calls send params
 * and return the response body converted to the requested type. Implementations supply every
 * abstract method. The one DELETE variant with headers and a ParameterizedTypeReference is a
 * default method that forwards to deleteObject, so that abstract method is where implementations
 * handle the generic DELETE case.
 */
package com.zalmevel.framework.remote.client.rest;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;

/**
 * Each verb has four overloads: with or without explicit headers, and with a Class or a
 * ParameterizedTypeReference for generic responses such as List<Foo>. uriVariables is varargs, so
 * leaving it out passes an empty array. Headers-less forms take the url first, so argument
 * positions shift by one between overloads.
 */
public interface RestClient {

    <T> T getForObject(HttpHeaders headers, String url, Object params, Class<T> responseType, Object... uriVariables);

    <T> T getForObject(HttpHeaders headers, String url, Object params, ParameterizedTypeReference<T> responseType, Object... uriVariables);

    <T> T getForObject(String url, Object params, Class<T> responseType, Object... uriVariables);

    <T> T getForObject(String url, Object params, ParameterizedTypeReference<T> responseType, Object... uriVariables);

    <T> T postForObject(HttpHeaders headers, String url, Object params, Class<T> responseType, Object... uriVariables);

    <T> T postForObject(HttpHeaders headers, String url, Object params, ParameterizedTypeReference<T> responseType, Object... uriVariables);

    <T> T postForObject(String url, Object params, Class<T> responseType, Object... uriVariables);

    <T> T postForObject(String url, Object params, ParameterizedTypeReference<T> responseType, Object... uriVariables);

    <T> T putForObject(HttpHeaders headers, String url, Object params, Class<T> responseType, Object... uriVariables);

    <T> T putForObject(HttpHeaders headers, String url, Object params, ParameterizedTypeReference<T> responseType, Object... uriVariables);

    <T> T putForObject(String url, Object params, Class<T> responseType, Object... uriVariables);

    <T> T putForObject(String url, Object params, ParameterizedTypeReference<T> responseType, Object... uriVariables);

    <T> T deleteForObject(HttpHeaders headers, String url, Object params, Class<T> responseType, Object... uriVariables);

    <T> T deleteObject(HttpHeaders headers, String url, Object params, ParameterizedTypeReference<T> responseType, Object... uriVariables);

    /**
     * Callers use this deleteForObject name while implementations put the behaviour in
     * deleteObject. An implementation that also overrides this method would stop routing these
     * calls through deleteObject.
     */
    default <T> T deleteForObject(HttpHeaders headers, String url, Object params, ParameterizedTypeReference<T> responseType, Object... uriVariables) {
        // uriVariables is handed on as the array itself, so deleteObject sees the caller's values
        // unchanged. For example, deleteForObject(h, "/x/{id}", null, ref, 7) arrives with
        // uriVariables = [7], not wrapped as [[7]].
        return deleteObject(headers, url, params, responseType, uriVariables);
    }

    <T> T deleteForObject(String url, Object params, Class<T> responseType, Object... uriVariables);

    <T> T deleteForObject(String url, Object params, ParameterizedTypeReference<T> responseType, Object... uriVariables);

}
