/*
 * Builds matchers that compare an in-JVM response's status code with an expected HTTP status. A
 * mismatch is turned into a RemoteException carrying the response body, rather than a plain
 * assertion error.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

import com.zalmevel.framework.remote.common.exception.RemoteException;

import java.io.UnsupportedEncodingException;

import org.springframework.http.HttpStatus;

public class InJvmStatusResultMatchers {
    protected InJvmStatusResultMatchers() {
    }

    /**
     * Assert the HTTP response status code is {@code 200}.
     */
    public InJvmResultMatcher isOk() {
        return matcher(HttpStatus.OK);
    }





    /**
     * The comparison is deferred until match is called, so the response is read only when the
     * matcher runs.
     */
    private InJvmResultMatcher matcher(final HttpStatus status) {
        return result -> ResponseHandler.handle(status.value(), result);
    }



    static class ResponseHandler {
        public static void handle(int status, InJvmMvcResult result) {
            // On a mismatch the exception carries the actual status as text and the body as its
            // message; for example, expecting 200 but getting 404 gives "404" with the response
            // body.
            if (status != result.getResponse().getStatus()) {
                String errMsg;
                try {
                    errMsg = result.getResponse().getContentAsString();
                } catch (UnsupportedEncodingException e) {
                    // Used when the body cannot be decoded with the response's character encoding.
                    errMsg = "Rest InJvm unknown response";
                }
                throw new RemoteException(String.valueOf(result.getResponse().getStatus()), errMsg);
            }
        }
    }
}
