package com.zalmevel.framework.remote.rest.injvm.mvc;

public interface InJvmResultHandler {
    /**
     * Handle the result of a request.
     */
    void handle(InJvmMvcResult result) throws Exception;
}
