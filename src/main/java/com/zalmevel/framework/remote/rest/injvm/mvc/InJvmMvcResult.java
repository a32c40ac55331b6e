package com.zalmevel.framework.remote.rest.injvm.mvc;

import org.springframework.lang.Nullable;
import org.springframework.web.servlet.FlashMap;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public interface InJvmMvcResult {

    /**
     * Return the executed request.
     */
    InJvmHttpServletRequest getRequest();

    /** Return the resulting response. */
    InJvmHttpServletResponse getResponse();

    /**
     * Return the handler that was used to handle the request.
     */
    @Nullable
    Object getHandler();

    /**
     * Return the interceptors that were applied to the request.
     */
    @Nullable
    HandlerInterceptor[] getInterceptors();

    /**
     * Return the {@link ModelAndView} for an MVC view, if any.
     */
    @Nullable
    ModelAndView getModelAndView();

    /**
     * Return the exception resolved through a HandlerExceptionResolver, if any.
     */
    @Nullable
    Exception getResolvedException();

    /**
     * Return the "output" flash attributes saved during request processing.
     */
    FlashMap getFlashMap();

    /**
     * Return the result from an async operation.
     */
    Object getAsyncResult();

    /**
     * Return the result from an async operation, waiting up to the given time.
     */
    Object getAsyncResult(long timeToWait);
}
