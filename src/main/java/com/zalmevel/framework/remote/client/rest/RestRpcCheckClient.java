/*
 * Callbacks for inspecting a REST-RPC response with its servlet request and response, one for a
 * success body and one for a failing HTTP status and body.
 */
package com.zalmevel.framework.remote.client.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RestRpcCheckClient {

    void checkRestRpcSuccessResponse(HttpServletRequest request, HttpServletResponse response, String responseBody);

    void checkRestRpcFailResponse(HttpServletRequest request, HttpServletResponse response, int httpStatus, String responseBody);
}
