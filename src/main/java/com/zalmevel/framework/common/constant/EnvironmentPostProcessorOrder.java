package com.zalmevel.framework.common.constant;

import org.springframework.core.Ordered;

/**
 * @Description EnvironmentPostProcessor的执行顺序常量
 */

public interface EnvironmentPostProcessorOrder {
    /**
     * 修改第二开发中dubbo服务调用的xml文件的URL地址，用于加载bean定义
     */
    int SECOND_DEVELOP_DUBBO_XML_HANDLE = Ordered.HIGHEST_PRECEDENCE;

    /**
     * <font color="red">日志组件</font>相关
     */
    int LOG = 500;
    /**
     * <font color="red">配置中心扩展点</font>初始化扩展点
     */
    int CONFIG_CENTER_PREPARE = 550;

    /**
     * <font color="red">weaver-framework-env-prepare</font>
     */
    int WEAVER_ENV = 570;

    /** <font color="red">weaver-framework-env-prepare—获取本地ip</font> */
    int WEAVER_LOCAL_IP_SETUP = 585;

    /**
     * <font color="red">配置中心扩展点</font>初始化配置扩展点
     */
    int CONFIG_CENTER_ADAPTER = 600;

    /**
     * <font color="red">spring-cloud中dubbo的配置信息代理</font>
     */
    int SPRING_CLOUD_DUBBO_EXT_SETUP = 2000;

    /**
     * <font color="red">服务中心扩展点</font>注册禁止注册到该ip的dubbo服务
     */
    int REGISTRY_CENTER_PROHIBIT_LOCAL_REGISTER = 2995;

    /**
     * <font color="red">服务中心扩展点</font>注册中心实例配置初始化
     */
    int REGISTRY_CENTER_ADAPTER = 3000;

    /**
     * <font color="red">服务中心扩展点</font>启动加载路由规则
     */
    int SERVICE_ROUTE_OFF_LINE = 3600;

    /**
     * <font color="red">服务中心扩展点</font>停机删除路由规则
     */
    int SERVICE_ROUTE_ON_LINE = 3650;
}
