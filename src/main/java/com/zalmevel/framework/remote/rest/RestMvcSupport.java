/*
 * Tells whether a path matches a known Spring MVC request mapping, caching the answer for each
 * path. An exact lookup is tried first, then each pattern. Misses are cached under a marker so
 * that later calls skip both lookups.
 */
package com.zalmevel.framework.remote.rest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.servlet.handler.RequestMappingParser;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

public class RestMvcSupport {

    private RequestMappingParser requestMappingParser;

    /**
     * Maps a path to itself on an exact hit, to the matching pattern's key on a pattern hit, or to
     * UN_KNOW_PATH on a miss. Nothing in this class removes entries, so the map grows with each
     * distinct path checked.
     */
    private final Map<String, String> urlCache = new ConcurrentHashMap<>();

    private static final String UN_KNOW_PATH = "unKnowRequestMapping";

    public RestMvcSupport(RequestMappingParser requestMappingParser) {
        this.requestMappingParser = requestMappingParser;
    }

    public boolean isMatchPath(String path) {
        // A cached answer is never rechecked, so mappings added after a path was first looked up
        // are not seen for that path.
        if (urlCache.containsKey(path)) {
            if (UN_KNOW_PATH.equals(urlCache.get(path))) {
                return false;
            }
            return true;
        }
        RequestMappingInfo requestMappingInfo = getUrlLookup().get(path);
        if (null != requestMappingInfo) {
            urlCache.put(path, path);
            return true;
        }

        // Patterns are tried in the map's iteration order, and the first entry with any matching
        // pattern wins.
        for (Map.Entry<String, RequestMappingInfo> mapping : getUrlPatternLookup().entrySet()) {
            List<String> matches = mapping.getValue().getPatternsCondition().getMatchingPatterns(path);
            if (!matches.isEmpty()) {
                urlCache.put(path, mapping.getKey());
                return true;
            }
        }
        urlCache.put(path, UN_KNOW_PATH);
        return false;
    }

    public Map<String, RequestMappingInfo> getUrlLookup() {
        return requestMappingParser.getUrlLookup();
    }

    public Map<String, RequestMappingInfo> getUrlPatternLookup() {
        return requestMappingParser.getUrlPatternLookup();
    }

}
