package com.zalmevel.framework.log.filter;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

/**
 * The body-buffering request of {@link RequestHandler}, with the body as bytes.
 */
public class WeaverBodyReaderRequestWrapper extends RequestHandler {

    public WeaverBodyReaderRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
    }

    public byte[] getRequestBody() {
        return getRawJson() == null ? null : getRawJson().getBytes(Charset.defaultCharset());
    }
}
