/*
 * Declares a Spring-annotated contract pairing a string map factory with a boolean check over such
 * maps.
 */
package com.zalmevel.framework.servicegovernance.route.mq;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public interface IMqServiceRoute {
    boolean route(Map<String, String> dimMap);
    Map<String, String> createDimMap();
}
