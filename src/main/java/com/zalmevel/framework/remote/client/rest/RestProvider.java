/*
 * Static holder for one shared RestClient and one RestRpcClient; each getter returns null until
 * its setter runs, and a later set replaces the client for all callers.
 */
package com.zalmevel.framework.remote.client.rest;

public class RestProvider {
    private static RestClient restClient;
    private static RestRpcClient restRpcClient;


    public static void setRestClient(RestClient restClient) {
        RestProvider.restClient = restClient;
    }

    public static void setRestRpcClient(RestRpcClient restClient) {
        RestProvider.restRpcClient = restClient;
    }

    public static RestClient getRestClient() {
        return restClient;
    }

    public static RestRpcClient getRestRpcClient() {
        return restRpcClient;
    }
}
