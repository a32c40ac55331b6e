/*
 * Resolves a constant by exact, case-sensitive name, so resolve("REST_RPC") gives REST_RPC while
 * "rest" or null gives null.
 */
package com.zalmevel.framework.remote.client.enums;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public enum  RestModel {
    REST,
    REST_RPC,
    ALL;
    private static Map<String, RestModel> mappings = new HashMap<>();
    public static RestModel resolve(String name) {
        return mappings.get(name);
    }
    static {
        Arrays.stream(values()).forEach(item->{
            mappings.put(item.name(),item);
        });
    }
}
