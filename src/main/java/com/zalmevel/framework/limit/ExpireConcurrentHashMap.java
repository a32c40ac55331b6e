/*
 * Keeps a static in-memory cache with per-entry expiry. Each value and its expiry timestamp are
 * stored as two keys in one map: cacheName and cacheName + "_HoldTime". checkCacheName drops
 * expired entries lazily when it sees them.
 */
package com.zalmevel.framework.limit;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExpireConcurrentHashMap {
	private static final Map<String, Object> CACHE_MAP = new ConcurrentHashMap<>();
	private static final long CACHE_HOLD_TIME_1Scecond = 1000;
	
	/**
	 * 存入一个缓存对象，已有未过期的同名缓存时不覆盖
	 * 
	 * @param cacheName
	 * @param obj
	 * @param holdTime 缓存存活时长（秒）
	 */
	public static void put(String cacheName, Object obj, int holdTime) {
		// A live entry blocks the put. An expired one is removed by the check and then written
		// again.
		if (checkCacheName(cacheName)) return;
		CACHE_MAP.put(cacheName, obj);
		// holdTime is in seconds, so 30 sets the expiry 30000 ms from now.
		CACHE_MAP.put(cacheName + "_HoldTime", System.currentTimeMillis() + (CACHE_HOLD_TIME_1Scecond * holdTime));
	}
	
	public static int size() {
		// The raw count is halved because each cache entry occupies two keys.
		return CACHE_MAP.isEmpty() ? 0 : CACHE_MAP.size() / 2;
	}

	/**
	 * 清空所有缓存
	 */
	public static void removeAll() {
		CACHE_MAP.clear();
	}

	/**
	 * 移除一个缓存对象
	 * 
	 * @param cacheName
	 */
	public static void remove(String cacheName) {
		CACHE_MAP.remove(cacheName);
		CACHE_MAP.remove(cacheName + "_HoldTime");
	}

	/**
	 * 自动检查缓存时效
	 * 
	 * @param cacheName
	 * @return true：有效
	 */
	public static boolean checkCacheName(String cacheName) {
		Long CacheHoldTime = (Long) CACHE_MAP.get(cacheName + "_HoldTime");
		if ((null == CacheHoldTime) || (CacheHoldTime == 0))
			return false;

		if (CacheHoldTime < System.currentTimeMillis()) {
			remove(cacheName);
			return false;
		}

		return true;
	}

    private static SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
