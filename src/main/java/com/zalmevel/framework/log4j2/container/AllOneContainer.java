/*
 * Per-thread lists that gather SQL and Redis monitor beans; withInitial gives each thread its own
 * empty ArrayList on first get, so get never returns null.
 */
package com.zalmevel.framework.log4j2.container;

import com.zalmevel.framework.log4j2.bean.MonitorRedisBean;
import com.zalmevel.framework.log4j2.bean.MonitorSqlBean;

import java.util.ArrayList;
import java.util.List;

public class AllOneContainer {

    // sql执行时间容器
    public static ThreadLocal<List<MonitorSqlBean>> monitorSqlContainer = ThreadLocal.withInitial(()->new ArrayList<>());
    // redis执行时间容器
    public static ThreadLocal<List<MonitorRedisBean>> monitorRedisContainer = ThreadLocal.withInitial(()->new ArrayList<>());
}
