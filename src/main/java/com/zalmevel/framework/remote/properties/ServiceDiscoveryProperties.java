/*
 * Binds discovery settings under weaver.server.discovery into three groups: REST heartbeat, RPC
 * heartbeat and instance task. All three have the same shape, with an enabled flag defaulting to
 * true, an interval of 30_000 and an optional thread count.
 */
package com.zalmevel.framework.remote.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = ServiceDiscoveryProperties.DISCOVERY_PREFIX)
@Data
public class ServiceDiscoveryProperties {

    /**
     * The annotation above references this constant, so the prefix is defined in one place.
     */
    public static final String DISCOVERY_PREFIX = "weaver.server.discovery";

    private RestBeat restBeat = new RestBeat();

    private RpcBeat rpcBeat = new RpcBeat();

    private Instance instance = new Instance();

    /**
     * threadCount is an Integer, so it stays null unless configured, while enabled and nexTime
     * always have defaults.
     */
    @Data
    public class RestBeat {
        /**
         * 是否开启心跳定时任务
         */
        private boolean enabled = true;

        /**
         * 服务检查的间隔时间
         */
        private long nexTime = 30_000L;

        /**
         * 提交任务线程池大小
         */
        private Integer threadCount;
    }

    @Data
    public class RpcBeat {
        /**
         * 是否开启心跳定时任务
         */
        private boolean enabled = true;

        /**
         * 服务检查的间隔时间
         */
        private long nexTime = 30_000L;

        /**
         * 提交任务线程池大小
         */
        private Integer threadCount;
    }

    @Data
    public class Instance {
        /**
         * 是否开启任务
         */
        private boolean enabled = true;

        /**
         * 服务检查的间隔时间
         */
        private long nexTime = 30_000L;

        /**
         * 提交注册任务线程池大小
         */
        private Integer threadCount;
    }
}
