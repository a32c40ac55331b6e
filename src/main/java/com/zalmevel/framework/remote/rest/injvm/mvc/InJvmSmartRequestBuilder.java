package com.zalmevel.framework.remote.rest.injvm.mvc;

public interface InJvmSmartRequestBuilder extends InJvmRequestBuilder {

    /**
     * Apply request post processors to the given request.
     */
    InJvmHttpServletRequest postProcessRequest(InJvmHttpServletRequest request);
}
