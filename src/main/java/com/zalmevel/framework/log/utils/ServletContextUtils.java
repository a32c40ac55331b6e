/*
 * Recognises static file requests by the extension of the last path segment, compared in lower
 * case against a fixed set.
 */
package com.zalmevel.framework.log.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ServletContextUtils {

    private static final Set<String> STATIC_SUFFIXES = new HashSet<>(Arrays.asList(
            "js", "css", "map", "html", "htm", "png", "jpg", "jpeg", "gif", "bmp", "ico", "svg", "webp",
            "woff", "woff2", "ttf", "eot", "otf", "mp3", "mp4", "swf", "txt"));

    /**
     * True when the URI names a static file by its extension, e.g. /static/app.js.
     */
    public static boolean isStaticResource(String requestURI) {
        if (StringUtils.isEmpty(requestURI)) {
            return false;
        }
        // Only the last segment counts, so "/v1.2/api" has no extension and gives false, while
        // "/a/LOGO.PNG" gives true. A trailing dot gives an empty suffix, which is not in the set.
        String name = requestURI.substring(requestURI.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 && STATIC_SUFFIXES.contains(name.substring(dot + 1).toLowerCase());
    }
}
