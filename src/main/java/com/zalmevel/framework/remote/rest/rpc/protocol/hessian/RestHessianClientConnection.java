/*
 * Adapts a Hessian client connection to Spring's RestTemplate. Hessian writes the encoded call
 * into an in-memory buffer, and sendRequest posts the whole buffer with the collected headers. The
 * response body is then handed back as a byte stream. Calls must follow that order, because the
 * status and input stream exist only after sendRequest.
 */
package com.zalmevel.framework.remote.rest.rpc.protocol.hessian;

import com.caucho.hessian.client.HessianConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class RestHessianClientConnection implements HessianConnection {
    private final RestTemplate httpClient;
    /**
     * Holds the whole request body in memory until sendRequest copies it out with toByteArray.
     */
    private final ByteArrayOutputStream output;
    private final HttpHeaders headers;
    /**
     * Volatile, so a response stored by sendRequest is visible to a reader on another thread.
     */
    private volatile ResponseEntity<byte[]> response;
    private final String url;


    public RestHessianClientConnection(RestTemplate restTemplate, URL url) {
        this.httpClient = restTemplate;
        this.output = new ByteArrayOutputStream();
        this.url = url.toExternalForm();
        this.headers = new HttpHeaders();
    }

    public void addHeader(String key, String value) {
        // set replaces any existing values for the key, whereas the overload below appends every
        // value of each header.
        this.headers.set(key, value);
    }

    public void addHeader(HttpHeaders headers) {
        this.headers.addAll(headers);
    }

    public OutputStream getOutputStream() throws IOException {
        return this.output;
    }

    public void sendRequest() throws IOException {
        HttpEntity<byte[]> request = new HttpEntity(this.output.toByteArray(), this.headers);
        this.response = this.httpClient.exchange(this.url, HttpMethod.POST, request, byte[].class);
    }

    public int getStatusCode() {
        // Returns 0 until sendRequest has stored a response.
        return this.response != null && this.response.getStatusCode() != null ? this.response.getStatusCodeValue() : 0;
    }

    public String getStatusMessage() {
        return null;
    }

    public String getContentEncoding() {
        return null;
    }

    public InputStream getInputStream() throws IOException {
        // Returns null rather than an empty stream when no request was sent or the reply had no
        // body.
        return this.response != null && this.response.getBody() != null ? new ByteArrayInputStream(this.response.getBody()) : null;
    }

    public void close() throws IOException {
        // Only the headers are released here; the buffered body and the stored response stay.
        if (!this.headers.isEmpty()) {
            this.headers.clear();
        }

    }

    public void destroy() throws IOException {
    }
}
