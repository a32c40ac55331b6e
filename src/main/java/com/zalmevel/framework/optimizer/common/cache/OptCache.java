package com.zalmevel.framework.optimizer.common.cache;

/**
 * Optimizer 缓存（文件位于 OptFileUtils.CACHE 目录，即 /_opt_/cache/）。
 * 目前只作为 OptDict 等打印日志时的分类名使用。
 */
public class OptCache {

}
