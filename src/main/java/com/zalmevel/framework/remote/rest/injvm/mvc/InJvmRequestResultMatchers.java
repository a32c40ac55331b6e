package com.zalmevel.framework.remote.rest.injvm.mvc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.util.Assert;

public class InJvmRequestResultMatchers {
    protected InJvmRequestResultMatchers() {
    }

    /**
     * Assert asynchronous processing started, for example, by a controller
     * method returning {@code DeferredResult}, {@code Callable}, etc.
     */
    public InJvmResultMatcher asyncStarted() {
        return result -> {
            HttpServletRequest request = result.getRequest();
            assertAsyncStarted(request);
        };
    }

    /**
     * Assert asynchronous processing was not started, e.g. the controller method
     * returned a simple value or raised an exception.
     */
    public InJvmResultMatcher asyncNotStarted() {
        return result -> {
            HttpServletRequest request = result.getRequest();
            InJvmAssertionErrors.assertEquals("Async started", false, request.isAsyncStarted());
        };
    }

    /**
     * Assert the result from asynchronous processing equals the given value.
     */
    public <T> InJvmResultMatcher asyncResult(final Object expectedResult) {
        return result -> {
            HttpServletRequest request = result.getRequest();
            assertAsyncStarted(request);
            InJvmAssertionErrors.assertEquals("Async result", expectedResult, result.getAsyncResult());
        };
    }

    /**
     * Assert a request attribute value.
     */
    public <T> InJvmResultMatcher attribute(final String name, final Object expectedValue) {
        return result -> InJvmAssertionErrors.assertEquals("Request attribute '" + name + "'",
            expectedValue, result.getRequest().getAttribute(name));
    }

    /**
     * Assert a session attribute value.
     */
    public <T> InJvmResultMatcher sessionAttribute(final String name, final Object value) {
        return result -> {
            HttpSession session = result.getRequest().getSession();
            Assert.state(session != null, "No HttpSession");
            InJvmAssertionErrors.assertEquals("Session attribute '" + name + "'", value, session.getAttribute(name));
        };
    }


    private static void assertAsyncStarted(HttpServletRequest request) {
        InJvmAssertionErrors.assertEquals("Async started", true, request.isAsyncStarted());
    }

}
