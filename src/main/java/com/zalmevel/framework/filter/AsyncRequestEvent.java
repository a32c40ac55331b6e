package com.zalmevel.framework.filter;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * 非请求主线程读取 request 参数时发布；source 为该请求的 AsyncRequestSupportWrapper
 */
@Getter
public class AsyncRequestEvent extends ApplicationEvent {

    /**
     * Stack of the thread that read the parameter.
     */
    private final String stackTrace;

    public AsyncRequestEvent(Object source, String stackTrace) {
        super(source);
        this.stackTrace = stackTrace;
    }
}
