/*
 * Returns the servlet request's remote address, or "unknown" if reading it throws.
 */
package com.zalmevel.framework.log.network;

import javax.servlet.http.HttpServletRequest;

public class HttpRequestUtils {

	private static final String UNKNOWN = "unknown";

	public static String getRealIp(HttpServletRequest request) {
		try {
			return request.getRemoteAddr();
		} catch (Exception e) {
			return UNKNOWN;
		}
	}
}
