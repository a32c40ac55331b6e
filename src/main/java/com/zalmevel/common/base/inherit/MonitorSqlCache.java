package com.zalmevel.common.base.inherit;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 收集sql的执行信息，用于分析跟进
 */
public class MonitorSqlCache {
    /**
     * 监控sql执行开关
     */
    public static ThreadLocal<Boolean> sqlCacheFlag = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * sql执行数据缓存（md5，次数）
     */
    public static ThreadLocal<Map<String, Object>> sqlThreadLocalCache = ThreadLocal.withInitial(HashMap::new);
    /**
     * sql中的表与sql对应关系（表名，md5值）
     */
    public static ThreadLocal<Map<String, Set<String>>> tableMd5ThreadLocalCache = ThreadLocal.withInitial(HashMap::new);
}
