/*
 * Binds settings under the weaver.rest.web prefix into per-key HTTP client configurations, held in
 * three string-keyed maps, plus one global configuration. Each configuration nests a
 * RestProperties that holds retry, connection-pool and timeout values, and any field left unset
 * keeps its built-in default.
 */
package com.zalmevel.framework.remote.properties;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("weaver.rest.web")
@Data
public class RestClientProperties {

    /**
     * Must stay equal to the literal in the annotation above, because the annotation does not
     * reference this constant.
     */
    public static final String PREFIX = "weaver.rest.web";

    private Map<String, RestConfig> restPath = new HashMap<>();

    private Map<String, RestConfig> restRpc = new HashMap<>();

    private Map<String, RestConfig> restInner = new HashMap<>();

    private RestConfig global = new RestConfig();


    @Data
    public static class RestConfig {
        /**
         * The nesting adds a rest-properties level to every property path, for example
         * weaver.rest.web.global.rest-properties.max-retry.
         */
        private RestProperties restProperties = new RestProperties();
    }

    /**
     * http 连接配置
     */
    @Data
    public static class RestProperties {

        /**
         * 最大重试次数
         */
        private int maxRetry = 3;

        /**
         * 超时重试
         */
        private boolean timeOutRetry = false;

        /**
         * 空闲连接池最大空闲个数
         */
        private int poolMaxIdleConnections = 100;

        /**
         * 空闲连接保留时长
         */
        private int poolKeepAliveDuration = 10;

        /**
         * 连接超时时间
         */
        private int connectTimeOut = 30000;

        /**
         * 写超时时间
         */
        private int writeTimeOut = 60000;

        /**
         * 读超时时间
         */
        private int readTimeOut = 60000;

        /**
         * 连接失败重试
         */
        private boolean retryOnConnectionFailure = false;
    }
}
