package com.zalmevel.framework.memory.mycache;

/**
 * 可清理的缓存对象
 */
public interface CacheMap {

    /**
     * 执行清理操作
     */
    void doCacheClear();

}
