/*
 * Runs one request through MockMvc per perform call and exposes the outcome through chainable
 * result actions. perform asks the given InJvmRequestBuilder for the request, ties a fresh
 * InJvmHttpServletResponse to it, lets an InJvmSmartRequestBuilder post-process it, then wraps the
 * MvcResult and that response in Result. Matchers, handlers and andReturn all see that same
 * Result.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

import javax.servlet.ServletContext;

import org.springframework.mock.web.MockAsyncContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.SmartRequestBuilder;
import org.springframework.web.servlet.FlashMap;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * JVM 内执行 rest 请求: 请求经应用的过滤器与 DispatcherServlet 处理, 不经过网络(基于 MockMvc)
 */
public final class InJvmMvc {

    private final MockMvc mockMvc;

    /**
     * Package-private, so instances come from builders in this package such as
     * DefaultInJvmMvcBuilder.
     */
    InJvmMvc(MockMvc mockMvc) {
        this.mockMvc = mockMvc;
    }

    public InJvmResultActions perform(InJvmRequestBuilder requestBuilder) throws Exception {
        // A new response per call, so successive or concurrent calls never share response state.
        InJvmHttpServletResponse response = new InJvmHttpServletResponse();
        MvcResult mvcResult = mockMvc.perform(new SmartRequestBuilder() {
            @Override
            public MockHttpServletRequest buildRequest(ServletContext servletContext) {
                InJvmHttpServletRequest request = requestBuilder.buildRequest(servletContext);
                // MockMvc 以请求上 AsyncContext 的响应作为本次的响应
                request.setAsyncContext(new MockAsyncContext(request, response));
                return request;
            }

            @Override
            public MockHttpServletRequest postProcessRequest(MockHttpServletRequest request) {
                // Only builders that also implement InJvmSmartRequestBuilder get a post-processing
                // step; the cast expects the request built above.
                return requestBuilder instanceof InJvmSmartRequestBuilder
                        ? ((InJvmSmartRequestBuilder) requestBuilder).postProcessRequest((InJvmHttpServletRequest) request) : request;
            }
        }).andReturn();
        // Result must carry the response created above, since that is the one the request's
        // AsyncContext points to.
        InJvmMvcResult result = new Result(mvcResult, response);
        return new InJvmResultActions() {
            @Override
            public InJvmResultActions andExpect(InJvmResultMatcher matcher) throws Exception {
                // A failing matcher throws out of andExpect, so later chained calls do not run.
                matcher.match(result);
                // Returning this lets andExpect and andDo chain in any order against the same
                // result.
                return this;
            }

            @Override
            public InJvmResultActions andDo(InJvmResultHandler handler) throws Exception {
                handler.handle(result);
                return this;
            }

            @Override
            public InJvmMvcResult andReturn() {
                return result;
            }
        };
    }

    private static class Result implements InJvmMvcResult {

        private final MvcResult mvcResult;

        private final InJvmHttpServletResponse response;

        Result(MvcResult mvcResult, InJvmHttpServletResponse response) {
            this.mvcResult = mvcResult;
            this.response = response;
        }

        @Override
        public InJvmHttpServletRequest getRequest() {
            // The cast expects MockMvc to report the request built by the InJvmRequestBuilder.
            return (InJvmHttpServletRequest) mvcResult.getRequest();
        }

        @Override
        public InJvmHttpServletResponse getResponse() {
            // The in-JVM response rather than the MvcResult's, so callers read the type this API
            // exposes.
            return response;
        }

        @Override
        public Object getHandler() {
            return mvcResult.getHandler();
        }

        @Override
        public HandlerInterceptor[] getInterceptors() {
            return mvcResult.getInterceptors();
        }

        @Override
        public ModelAndView getModelAndView() {
            return mvcResult.getModelAndView();
        }

        @Override
        public Exception getResolvedException() {
            return mvcResult.getResolvedException();
        }

        @Override
        public FlashMap getFlashMap() {
            return mvcResult.getFlashMap();
        }

        @Override
        public Object getAsyncResult() {
            return mvcResult.getAsyncResult();
        }

        @Override
        public Object getAsyncResult(long timeToWait) {
            return mvcResult.getAsyncResult(timeToWait);
        }
    }
}
