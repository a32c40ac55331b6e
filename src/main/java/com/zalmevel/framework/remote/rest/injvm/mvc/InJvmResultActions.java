package com.zalmevel.framework.remote.rest.injvm.mvc;

public interface InJvmResultActions {
    /**
     * Provide an expectation.
     *
     * @param matcher the expectation to add
     * @return this {@code ResultActions} instance, for further actions (e.g. another
     * expectation) on the response
     */
    InJvmResultActions andExpect(InJvmResultMatcher matcher) throws Exception;

    /**
     * Provide a general action.
     *
     * @param handler the action to perform
     * @return this {@code ResultActions} instance, for further actions (e.g. another
     * expectation) on the response
     */
    InJvmResultActions andDo(InJvmResultHandler handler) throws Exception;

    /**
     * Close the result handling chain and return the result for direct access.
     *
     * @return the result of the request performing
     */
    InJvmMvcResult andReturn();
}
