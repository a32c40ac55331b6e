/*
 * Static helpers that build raw lists, maps and sets from varargs, test collections and maps for
 * null-or-empty, and convert between comma-separated text and string collections. The map builders
 * read arguments as alternating key/value pairs, and toString depends on isEmpty and on StrUtils
 * blank checks.
 */
package com.zalmevel.framework.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CollUtils {

    private static final int TWO = 2;

    /**
     * Wraps the varargs array in an anonymous ArrayList subclass and copies every argument in
     * order, duplicates included.
     */
    public static List newArrayList(Object... args) {
        return new ArrayList() {{
            addAll(Arrays.asList(args));
        }};
    }

    /**
     * With no arguments an empty map is returned; otherwise arguments alternate key, value, so
     * ("a", 1, "b", 2) yields {a=1, b=2}.
     */
    public static Map newHashMap(Object... args) {
        if (args == null || args.length == 0) {
            return new HashMap(16);
        }
        if (args.length % TWO == 1) {
            throw new IllegalArgumentException("parameter length is illegal!");
        }
        Map map = new HashMap(args.length);
        // Each pass advances i twice: args[i++] reads the key and args[i] the value, then the loop
        // increment moves to the next key; a repeated key keeps its last value.
        for (int i = 0; i < args.length; i++) {
            map.put(args[i++], args[i]);
        }
        return map;
    }

    /**
     * Same pairing as newHashMap, but keys are ordered by natural ordering, so they must be
     * mutually comparable.
     */
    public static Map newTreeMap(Object... args) {
        if (args == null || args.length == 0) {
            return new TreeMap();
        }
        if (args.length % TWO == 1) {
            throw new IllegalArgumentException("parameter length is illegal!");
        }
        Map map = new TreeMap();
        for (int i = 0; i < args.length; i++) {
            map.put(args[i++], args[i]);
        }
        return map;
    }

    /**
     * Equal arguments collapse into a single element.
     */
    public static Set newHashSet(Object... args) {
        if (args == null || args.length == 0) {
            return new HashSet();
        }
        Set set = new HashSet();
        for (Object arg : args) {
            set.add(arg);
        }
        return set;
    }

    public static boolean isEmpty(Collection coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNotEmpty(Collection coll) {
        return !isEmpty(coll);
    }

    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map map) {
        return !isEmpty(map);
    }

    /**
     * Splits on every comma with no trimming; a null text throws NullPointerException.
     */
    public static Set toSet(String text) {
        Set set = newHashSet();
        set.addAll(Arrays.asList(text.split(",")));
        return set;
    }

    /**
     * Joins entries that pass StrUtils.isNotBlank with commas, so ["a", " ", "b"] gives "a,b".
     */
    public static String toString(Collection<String> coll) {
        if (isEmpty(coll)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String str : coll) {
            if (StrUtils.isNotBlank(str)) {
                builder.append(str).append(",");
            }
        }
        // All entries skipped leaves nothing to trim, so "" is returned before deleteCharAt.
        if (StrUtils.isBlank(builder.toString())) {
            return "";
        }
        // Removes the trailing comma added after the last kept entry.
        return builder.deleteCharAt(builder.length() - 1).toString();
    }

}
