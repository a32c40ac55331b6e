/*
 * A request wrapper that reads the whole body once at construction, keeps it as a string, and
 * replays it from getInputStream and getReader so it can be read more than once. It also turns the
 * parameter map into JSON, putting multipart part names into form and the remaining parameters
 * into query. getInstance recovers the wrapper from inside a Spring multipart request.
 */
package com.zalmevel.framework.log.filter;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

public class RequestHandler extends HttpServletRequestWrapper {

    private String rawJson;
    private String form;
    private String query;


    /**
     * After unwrapping StandardMultipartHttpServletRequest the request must be a RequestHandler;
     * otherwise the cast throws ClassCastException.
     */
    public static RequestHandler getInstance(HttpServletRequest request) {
        if (request instanceof StandardMultipartHttpServletRequest) {
            request = ((StandardMultipartHttpServletRequest) request).getRequest();
        }
        return (RequestHandler) request;
    }

    public RequestHandler(HttpServletRequest request) throws IOException {
        super(request);
        StringBuilder sb = new StringBuilder();
        // Parameters and parts are parsed before the body is read.
        Map<String, String[]> tParamMap = request.getParameterMap();
        try {
            // Errors, such as those for non-multipart requests, are ignored; the call only forces
            // part parsing before the stream is consumed.
            request.getParts();
        } catch (Exception e) {
        }
        InputStream ins = request.getInputStream();
        BufferedReader isr = null;
        try {
            if (ins != null) {
                // Decoded with the platform default charset and re-encoded with it in
                // getInputStream, so the replayed bytes match the original only when that charset
                // round-trips the input.
                isr = new BufferedReader(new InputStreamReader(ins,Charset.defaultCharset()));
                char[] charBuffer = new char[128];
                int readCount;
                while ((readCount = isr.read(charBuffer)) != -1) {
                    sb.append(charBuffer, 0, readCount);
                }
                this.setRawJson(sb.toString());
            }
            if (Objects.nonNull(tParamMap) && tParamMap.size() > 0) {
                Map<String, String> paramMap = Maps.newHashMap();
                tParamMap.entrySet().forEach(param -> {
                    String[] valArr = param.getValue();
                    StringBuilder sbVal = new StringBuilder();
                    for (String val : valArr) {
                        sbVal.append(val).append(",");
                    }
                    // Multiple values are joined with commas and the trailing comma is cut, so
                    // ["a","b"] becomes "a,b".
                    String val = sbVal.substring(0, sbVal.length() - 1);
                    paramMap.put(param.getKey(), val);
                });
                Collection<Part> parts;
                try {
                    parts = request.getParts();
                    Map<String, String> form = Maps.newHashMap();
                    // Each part's name moves from paramMap into form; a part name missing from
                    // paramMap is stored with a null value, so query keeps only the parameters
                    // that are not parts.
                    parts.forEach(part -> {
                        String paramKey = part.getName();
                        String paramVal = paramMap.get(paramKey);
                        paramMap.remove(paramKey);
                        form.put(paramKey, paramVal);
                    });
                    this.setForm(JSON.toJSONString(form));
                } catch (Exception e) {
                }
                this.setQuery(JSON.toJSONString(paramMap));
                System.out.println(1);
            }
        } finally {
            if (isr != null) {
                isr.close();
            }
        }
    }


    @Override
    public ServletInputStream getInputStream() {
        try {
            // A fresh stream over rawJson on each call, so every caller starts at the first byte;
            // if rawJson is null the exception is caught and null is returned.
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rawJson.getBytes(Charset.defaultCharset()));
            return new ServletInputStream() {
                @Override
                public int read() {
                    return byteArrayInputStream.read();
                }

                @Override
                public boolean isFinished() {
                    return false;
                }

                @Override
                public boolean isReady() {
                    return false;
                }

                @Override
                public void setReadListener(ReadListener readListener) {

                }
            };
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public BufferedReader getReader() {
        // InputStreamReader here uses the default charset, matching how the body was decoded in
        // the constructor.
        return new BufferedReader(new InputStreamReader(this.getInputStream()));
    }

    public String getRawJson() {
        return rawJson;
    }

    public String getForm() {
        return form;
    }

    public String getQuery() {
        return query;
    }

    public void setRawJson(final String rawJson) {
        this.rawJson = rawJson;
    }

    public void setForm(final String form) {
        this.form = form;
    }

    public void setQuery(final String query) {
        this.query = query;
    }


}
