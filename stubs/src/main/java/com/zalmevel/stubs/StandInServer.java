package com.zalmevel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Base of the HTTP stand-ins under com.zalmevel.stubs (servers of other products that the config-center
 * adapters talk to): a JDK HttpServer on 127.0.0.1 (port 0 takes a free one) with a thread per waiting
 * request, so long polls don't hold up other calls. A subclass answers each request from what it was sent.
 */
@Slf4j
public abstract class StandInServer implements AutoCloseable {

    private final HttpServer server;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    protected StandInServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
    }

    /**
     * 127.0.0.1:port
     */
    public String getAddress() {
        return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    protected abstract Reply handle(Request request) throws Exception;

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            reply = handle(request);
        } catch (Exception e) {
            log.error("stand-in request {} failed", exchange.getRequestURI(), e);
            reply = new Reply(500, "text/plain", String.valueOf(e));
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType + ";charset=UTF-8");
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        // HttpServer reads -1 as no body; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Decodes "a=1&b=2" (URL-encoded, UTF-8); a name without "=" maps to "".
     */
    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            map.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Getter
    public static class Request {
        private final String method;
        /** decoded path */
        private final String path;
        /** query parameters, and the fields of a form-encoded body */
        private final Map<String, String> params;
        private final String body;
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.body = read(exchange.getRequestBody());
            this.params = parseForm(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(body));
            }
        }

        /**
         * The path's segments, each decoded ("/a/b%2Fc" gives [a, b/c]).
         */
        public List<String> segments() {
            List<String> segments = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(decode(segment));
                }
            }
            return segments;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static class Reply {
        final int status;
        final String contentType;
        final String body;
        final Map<String, String> headers = new HashMap<>();

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply text(int status, String body) {
            return new Reply(status, "text/plain", body);
        }

        public static Reply json(int status, String body) {
            return new Reply(status, "application/json", body);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
