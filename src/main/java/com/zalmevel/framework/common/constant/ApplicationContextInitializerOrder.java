package com.zalmevel.framework.common.constant;

import org.springframework.core.Ordered;

/**
 * @Description 单例对象Order常量
 */
public interface ApplicationContextInitializerOrder {

    /**
     * dubbo-spring-cloud 属于最后一环
     */
    int SPRING_CLOUD_REGISTRY = Ordered.LOWEST_PRECEDENCE;

    /**
     * 向服务中心注册资源时，需要靠后执行
     */
    int METADATA_DUBBO_PROVIDER = Ordered.LOWEST_PRECEDENCE - 220;

    /**
     * 向服务中心订阅资源时，需要在dubbo初始化完成后执行，会相对靠后执行
     * 并且需要在{@link ApplicationContextInitializerOrder#SERVICE_ROUTE_CONFIG_CENTER}之后执行
     */
    int METADATA_DUBBO_CONFIG_CENTER = Ordered.LOWEST_PRECEDENCE - 200;

    /**
     * 添加服务的配置信息，方便停机时添加路由规则
     */
    int SERVICE_ROUTE_CONFIG_CENTER = Ordered.LOWEST_PRECEDENCE - 300;
}
