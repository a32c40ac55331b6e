/*
 * Parses a server node address into host, port, scheme, an id and a fixed flag. setUrl drives the
 * parsing: it cuts off a trailing bracket section, then getHostPort strips a scheme prefix and any
 * path and reads the port, getScheme names the scheme, and getExtendFields reads options from the
 * brackets. The three-argument constructor sets fields directly and parses nothing.
 */
package com.zalmevel.framework.remote.common.entity;

import com.zalmevel.framework.remote.common.utils.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import static com.zalmevel.framework.remote.common.constant.ApplicationConstant.HTTPS_PREFIX;
import static com.zalmevel.framework.remote.common.constant.ApplicationConstant.HTTP_PREFIX;

/**
 * RPC客户端,服务注册的节点
 *
 *
 */
public class Server {

    /**
     * host.
     */
    private String host;
    /**
     * port.
     */
    private int port = 80;
    /**
     * id.
     */
    private volatile String id;

    /**
     * The address as given, minus the trailing bracket section.
     */
    private String url;

    private String scheme;

    /**
     * Set by setUrl to "fixed" when the bracket options contain that word, otherwise to an empty
     * string.
     */
    private String fixed;

    public Server(String url) {
        setUrl(url);
    }

    /**
     * Leaves id, url and fixed null.
     */
    public Server(final String scheme, String host, int port) {
        this.host = host;
        this.port = port;
        this.scheme = scheme;
    }

    private static Pair<String, Integer> getHostPort(String url) {
        if (StringUtils.isNotEmpty(url)) {
            String host = null;
            // Kept when there is neither a known prefix nor a colon port, so "host/path" gives
            // port 80.
            int port = 80;
            if (url.toLowerCase().startsWith(HTTP_PREFIX)) {
                // The prefixes are matched case-insensitively.
                url = url.substring(HTTP_PREFIX.length());
                port = 80;
            } else if (url.toLowerCase().startsWith(HTTPS_PREFIX)) {
                url = url.substring(HTTPS_PREFIX.length());
                port = 443;
            }
            // Drop the path first so a colon inside it is not read as the port.
            if (url.contains("/")) {
                int slash_idx = url.indexOf("/");
                url = url.substring(0, slash_idx);
            }
            // For "host:8080/x" the path is already gone, so this finds the colon in "host:8080",
            // giving host "host" and port 8080.
            int colon_idx = url.indexOf(':');
            if (colon_idx == -1) {
                host = url;
            } else {
                host = url.substring(0, colon_idx);
                try {
                    // Text after the colon that is not an integer, including empty text as in
                    // "host:", throws NumberFormatException.
                    port = Integer.parseInt(url.substring(colon_idx + 1));
                } catch (NumberFormatException e) {
                    throw e;
                }
            }
            return new Pair<>(host, port);
        }
        // A null or empty url yields null, which setUrl treats as a failed parse.
        return null;
    }

    private static String getScheme(String url) {
        if (StringUtils.isNotEmpty(url)) {
            if (url.toLowerCase().startsWith(HTTP_PREFIX)) {
                return "http";
            } else if (url.toLowerCase().startsWith(HTTPS_PREFIX)) {
                return "https";
            }
        }
        // Null when neither prefix matches, so a bare "host:8080" leaves scheme null.
        return null;
    }

    /**
     * Bracketed fields are split on "|": "...[fixed|x]" gives [fixed, x].
     */
    private static List<String> getExtendFields(String url) {
        if ((StringUtils.isNotEmpty(url)) && url.contains("[") && url.contains("]")) {
            // Only the text between the first "[" and the first "]" after it is read.
            return Arrays.asList(StringUtils.substringBetween(url, "[", "]").split("\\|"));
        }
        return Collections.emptyList();
    }

    public void setUrl(String url) {
        // The trailing bracket part is cut off before parsing, but the full url is still passed to
        // getExtendFields.
        String subUrl = StringUtils.substringBeforeLast(url, "[");
        this.url = subUrl;
        Pair<String, Integer> hostPort = getHostPort(subUrl);
        if (hostPort != null) {
            // The id joins the parsed values, so "host:8080" and "http-prefixed host:8080" give
            // the same id.
            this.id = hostPort.first() + ":" + hostPort.second();
            this.host = hostPort.first();
            this.port = hostPort.second();
            this.scheme = getScheme(subUrl);
            this.fixed = getExtendFields(url).contains("fixed") ? "fixed" : "";
        } else {
            // Only id is reset; host, port, scheme and fixed keep any previous values.
            this.id = null;
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getScheme() {
        return scheme;
    }

    public String getfixed() {
        return fixed;
    }
}
