/*
 * Client contract for REST-RPC calls that also inherits the response check callbacks; the
 * deprecated doInvoke overloads return the raw response string, while invoke returns a result
 * whose type is inferred at the call site.
 */
package com.zalmevel.framework.remote.client.rest;

import com.zalmevel.framework.remote.client.entity.RestRpcEntity;
import com.zalmevel.framework.remote.client.entity.RestRpcParams;

import java.lang.reflect.Method;

import org.springframework.http.HttpHeaders;

/**
 * The three invoke overloads differ only in their second parameter, so passing a bare null there
 * is a compile-time ambiguity and needs a cast.
 */
public interface RestRpcClient extends RestRpcCheckClient{

    @Deprecated
    String doInvoke(String services, HttpHeaders headers);

    @Deprecated
    String doInvoke(String services);

    @Deprecated
    String doInvoke(RestRpcParams restRpcParams);

    @Deprecated
    String doInvoke(RestRpcParams restRpcParams, HttpHeaders headers);

    <T> T  invoke(RestRpcEntity restRpcEntity, String[] parameterTypes, Object... params);

    <T> T  invoke(RestRpcEntity restRpcEntity, Method method, Object... params);

    <T> T  invoke(RestRpcEntity restRpcEntity, Class<?>[] parameterTypes, Object... params);
}
