/*
 * Single-method hook that adjusts or replaces an in-JVM request and returns it.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

@FunctionalInterface
public interface InJvmRequestPostProcessor {
    InJvmHttpServletRequest postProcessRequest(InJvmHttpServletRequest request);
}
