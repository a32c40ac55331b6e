package com.zalmevel.framework.common.constant;

/**
 * @Description 执行顺序
 */
public interface ApplicationRunnerOrder {

    /**
     * 远程扩展点的加载
     */
    int METADATA_DUBBO_CONSUMER = 0;

    /**
     * 订阅Dubbo服务
     */
    int DUBBO_CLOUD_SUBSCRIBE_SERVICE = 100;
}
