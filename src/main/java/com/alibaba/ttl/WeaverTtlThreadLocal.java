package com.alibaba.ttl;

/**
 * 框架的可传递线程变量（TTL 包装的线程池任务可读到提交线程的值）
 */
public class WeaverTtlThreadLocal {

    /**
     * Trace id of the HTTP request being handled.
     */
    public static final TransmittableThreadLocal<String> WEAVER_TRACER_ID = new TransmittableThreadLocal<>();
}
