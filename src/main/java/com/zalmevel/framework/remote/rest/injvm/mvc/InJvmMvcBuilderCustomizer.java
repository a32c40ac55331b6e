/*
 * Callback that alters a DefaultInJvmMvcBuilder before the InJvmMvc is built.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

/**
 * 在{@link InJvmMvc}构建前定制构建器(如加入过滤器)
 */
@FunctionalInterface
public interface InJvmMvcBuilderCustomizer {

    void customize(DefaultInJvmMvcBuilder builder);
}
