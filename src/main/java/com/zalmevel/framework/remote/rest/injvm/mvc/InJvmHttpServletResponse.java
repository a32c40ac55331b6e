package com.zalmevel.framework.remote.rest.injvm.mvc;

import org.springframework.mock.web.MockHttpServletResponse;

/**
 * JVM 内调用的响应: 状态、响应头与内容留在内存中供调用方读取
 */
public class InJvmHttpServletResponse extends MockHttpServletResponse {
}
