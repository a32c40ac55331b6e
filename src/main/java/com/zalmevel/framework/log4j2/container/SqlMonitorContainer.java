package com.zalmevel.framework.log4j2.container;

/**
 * @Description sql监控日志容器
 **/
public class SqlMonitorContainer {
}
