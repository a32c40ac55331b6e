/*
 * Thin wrappers over the Commons Lang blank checks.
 */
package com.zalmevel.framework.common.util;

import org.apache.commons.lang3.StringUtils;

public final class StrUtils {

    private StrUtils() {
    }

    /**
     * null, "" and whitespace-only strings are blank.
     */
    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        // Exact negation of isBlank, so null counts as blank here too.
        return StringUtils.isNotBlank(str);
    }
}
