package com.zalmevel.framework.remote.client.rest.external;

/**
 * Wraps caller-supplied request code. appName only labels the call, and the second overload adds a
 * per-call timeout.
 */
public interface ExternalRestClient {

    /**
     * 外部接口执行
     *
     * @param appName  标记接口请求服务名,不进行path访问
     * @param callable 接口内容
     * @param <T>      接口返回对象类型
     * @return 接口返回对象
     */
    <T> T execute(String appName, ExternalRestCallable<T> callable);

    /**
     * 外部接口执行指定超时时间
     *
     * @param appName  标记接口请求服务名,不进行path访问
     * @param timeout  超时时间
     * @param callable 接口内容
     * @param <T>      接口返回对象类型
     * @return 接口返回对象
     */
    <T> T execute(String appName, double timeout, ExternalRestCallable<T> callable);
}
