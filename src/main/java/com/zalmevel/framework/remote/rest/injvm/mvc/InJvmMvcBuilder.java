/*
 * Declares the single step that produces a ready InJvmMvc instance.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

/**
 * 构建{@link InJvmMvc}
 */
public interface InJvmMvcBuilder {

    InJvmMvc build();
}
