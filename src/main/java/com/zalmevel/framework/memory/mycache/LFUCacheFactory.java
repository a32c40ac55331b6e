/*
 * Creates ConcurrentLFUMap caches, registers each one through a weak holder, and runs one daemon
 * thread that, once enabled, asks each still-live cache to clear itself every ten seconds. The
 * thread starts from the static initializer when the class is first used, so no separate start
 * call is needed. Until enable() is called the thread only sleeps and loops. Caches that have been
 * garbage-collected are dropped from the registry on the next pass.
 */
package com.zalmevel.framework.memory.mycache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LFUCacheFactory implements Runnable {

    private static LFUCacheFactory instance = new LFUCacheFactory();
    private static List<SoftRef<ConcurrentMap>> allCaches = Collections.synchronizedList(new ArrayList<>());
    private static final int WAIT_TIME = 10 * 1000;

    public static boolean isEnable = false;

    public static void enable() {
        isEnable = true;
    }

    static {
        // Static initializers run in textual order, so instance and allCaches already exist here;
        // moving this block above them would hand the thread a null instance.
        init();
    }

    private LFUCacheFactory() {
    }

    /**
     * 构造一个lfuCacheMap
     */
    public static ConcurrentMap newCacheMap(String name, int maxSize) {
        // Defaults are a fresh ConcurrentHashMap as the backing store, ageMax 1000 and
        // reduceFactor 2.
        return newCacheMap(name, new ConcurrentHashMap(), maxSize, 1000, 2);
    }

    /**
     * 构造一个lfuCacheMap
     */
    public static ConcurrentMap newCacheMap(String name, ConcurrentMap srcCache, int maxSize) {
        return newCacheMap(name, srcCache, maxSize, 1000, 2);
    }

    /**
     * 构造一个lfuCacheMap
     *
     * @param reduceFactor 衰减因子（每次折减使用频率到1/N，必须是大于1的整数）
     */
    public static ConcurrentMap newCacheMap(String name, int maxSize, int ageMax, int reduceFactor) {
        return newCacheMap(name, new ConcurrentHashMap(), maxSize, ageMax, reduceFactor);
    }

    /**
     * 构造一个lfuCacheMap
     *
     * @param reduceFactor 衰减因子（每次折减使用频率到1/N，必须是大于1的整数）
     */
    public static ConcurrentMap newCacheMap(String name, ConcurrentMap srcCache, int maxSize, int ageMax, int reduceFactor) {
        return instance.innerNewCacheMap(name, srcCache, maxSize, ageMax, reduceFactor);
    }

    private static void init() {
        Thread thread = new Thread(instance, "LFUCacheCheckThread");
        // A daemon thread does not keep the JVM alive once the application's other threads finish.
        thread.setDaemon(true);
        thread.start();
    }

    private ConcurrentMap innerNewCacheMap(String name, ConcurrentMap srcCache, int maxSize, int ageMax, int reduceFactor) {
        ConcurrentLFUMap concurrentLFUMap = new ConcurrentLFUMap(name, srcCache, maxSize, ageMax, reduceFactor);
        // Registered weakly, so the registry alone does not keep an abandoned cache from being
        // collected.
        allCaches.add(new SoftRef(concurrentLFUMap));
        System.out.println("LFUCacheMap:new cache name=" + name);
        return concurrentLFUMap;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(WAIT_TIME);

                if (!isEnable) {
                    continue;
                }

                // A snapshot array lets entries be removed from the synchronized list during the
                // loop without disturbing iteration.
                Object[] array = allCaches.toArray();
                for (Object cacheMapObjRef : array) {
                    SoftRef cacheMapRef = (SoftRef) cacheMapObjRef;
                    if (cacheMapRef.get() != null) {
                        // The cast requires each registered map to implement CacheMap.
                        CacheMap cacheMap = (CacheMap) cacheMapRef.get();
                        cacheMap.doCacheClear();
                    } else {
                        allCaches.remove(cacheMapObjRef);
                        System.out.println("LFUCacheMap:remove gc item");
                    }
                }
            } catch (Throwable e) {
                // The loop survives the error, but the caches remaining in this pass are skipped
                // until the next one.
                e.printStackTrace();
            }
        }
    }


    /**
     * Manual driver that fills caches of size 20 and 15 with random keys forever; clearing never
     * runs here because enable() is not called.
     */
    public static void main(String args[]) {

        Map cache = LFUCacheFactory.newCacheMap("test", 20);
        Map cache2 = LFUCacheFactory.newCacheMap("test2", 15);
        while (true) {
            try {
                Thread.sleep(1L);

                Random rand = new Random();
                String key = String.valueOf(rand.nextInt());
                cache.put(key, key);
                cache.get(key);

                cache2.put(key, key);
                cache2.get(key);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
