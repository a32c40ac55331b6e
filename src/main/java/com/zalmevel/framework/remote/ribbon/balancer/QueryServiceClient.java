/*
 * Contract for resolving which service should handle a request, looked up either by URL path or by
 * RPC interface coordinates.
 */
package com.zalmevel.framework.remote.ribbon.balancer;

import org.springframework.http.HttpHeaders;

public interface QueryServiceClient {


    String queryServiceNameByPath(String path,HttpHeaders httpHeaders,Object request);
    String queryServiceNameByInterface(String service,String group,String version,String uniqueServiceName,HttpHeaders httpHeaders,Object request);

}
