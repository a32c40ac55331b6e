package com.zalmevel.framework.remote.client.rest.external;

/**
 * 外部rest接口执行
 *
 * @param <T>
 */
@FunctionalInterface
public interface ExternalRestCallable<T> {
    /**
     * 执行客户端请求
     *
     * @return 接口返回对象
     */
    T call();
}
