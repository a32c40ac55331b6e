/*
 * Shared constants for URL building and client sizing: the list separator, HTTP and HTTPS
 * prefixes, path-placeholder markers and a default beat thread count.
 */
package com.zalmevel.framework.remote.common.constant;

public class ApplicationConstant {

    public static final String SEPARATE = ",";

    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
    public static final String REPLACE_URL_PATH_KEY = "{URL-PATH-KEY}";

    /**
     * Lazy match of brace-wrapped tokens with the inner text captured, so "/a/{id}/{v}" yields
     * "id" and then "v".
     */
    public static final String URL_PATH_PATTERN_RULE = "\\{(.*?)\\}";
    public static final String URL_PATH_SUB_START = "WEAVER-SUB-PREFIX-START-";
    public static final String URL_PATH_SUB_END = "-WEAVER-SUB-PREFIX-END";

    /**
     * Half the processor count, at least one: 8 gives 4, 3 gives 1, 1 gives 1.
     */
    public static final int DEFAULT_CLIENT_REST_BEAT_THREAD_COUNT =
            Runtime.getRuntime().availableProcessors() > 1 ? Runtime.getRuntime().availableProcessors() / 2 : 1;


}
