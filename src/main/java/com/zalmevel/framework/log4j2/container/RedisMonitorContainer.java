package com.zalmevel.framework.log4j2.container;

/**
 * @Description redis 监控日志容器
 **/
public class RedisMonitorContainer {
}
