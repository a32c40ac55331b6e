/*
 * Builds an in-JVM servlet request from the servlet context it is given.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

import javax.servlet.ServletContext;

public interface InJvmRequestBuilder {
    InJvmHttpServletRequest buildRequest(ServletContext servletContext);
}
