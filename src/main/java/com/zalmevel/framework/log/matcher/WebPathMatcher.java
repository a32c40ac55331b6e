package com.zalmevel.framework.log.matcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * 请求路径匹配（Ant 风格，如 /sapi/**）
 */
public class WebPathMatcher {

    private static final PathMatcher MATCHER = new AntPathMatcher();

    /**
     * Splits a comma separated list; blank entries are dropped. Null or blank gives an empty set.
     */
    public static Set<String> parsePaths(String paths) {
        if (StringUtils.isBlank(paths)) {
            return Collections.emptySet();
        }
        return Arrays.stream(paths.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * True when the path matches one of the patterns; a null set matches nothing.
     */
    public static boolean matchAny(Set<String> patterns, String path) {
        if (patterns == null || path == null) {
            return false;
        }
        return patterns.stream().anyMatch(pattern -> MATCHER.match(pattern, path));
    }
}
