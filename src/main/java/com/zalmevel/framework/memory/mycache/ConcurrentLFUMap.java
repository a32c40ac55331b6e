/*
 * Wraps a given ConcurrentMap and keeps use counts for its keys in a second map. Puts, and gets
 * that hit, go through hit, which may age all counts. afterPut then calls reduce to evict the
 * least-used keys once the size passes maxSize. Removal through this class clears both maps, but
 * changes made through keySet, values, entrySet or the wrapped map itself leave stale counts until
 * doCacheClear drops them.
 */
package com.zalmevel.framework.memory.mycache;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * 按使用频率（LFU）淘汰的缓存。
 *
 * 值存放在 srcCache 中，每个 key 另有一个使用次数（CountRef）：put 记 1 次，命中的 get 再加 1。
 * 条目数超过 maxSize 时，淘汰使用次数最少的条目（刚放入的 key 不参与这一轮淘汰）。
 * 任一 key 的次数达到 ageMax 时，所有次数折减为 1/reduceFactor，使旧的热点逐渐让位给新的热点。
 * 计数只是近似值，并发下允许少量误差。
 */
public class ConcurrentLFUMap<K, V> implements ConcurrentMap<K, V>, CacheMap {

    private final ConcurrentMap<K, V> srcCache;

    /**
     * Keyed by Object because get and remove take Object. A key missing from this map counts as 0
     * when victims are chosen.
     */
    private final ConcurrentMap<Object, CountRef> counts = new ConcurrentHashMap<>();

    private final int maxSize;

    private final int ageMax;

    private final int reduceFactor;

    /**
     * @param name 缓存名（由工厂打印），这里不保存
     */
    public ConcurrentLFUMap(String name, ConcurrentMap<K, V> srcCache, int maxSize, int ageMax, int reduceFactor) {
        this.srcCache = srcCache;
        this.maxSize = maxSize;
        this.ageMax = ageMax;
        this.reduceFactor = reduceFactor;
    }

    /**
     * 记一次使用
     */
    private void hit(Object key) {
        CountRef ref = counts.computeIfAbsent(key, k -> new CountRef(0));
        // Uses integer division. With ageMax 100 and reduceFactor 2, a key reaching 100 drops to
        // 50 and a key at 1 drops to 0. reduceFactor must not be 0.
        if (++ref.count >= ageMax) {
            // 折减所有使用频率
            for (CountRef countRef : counts.values()) {
                countRef.count = countRef.count / reduceFactor;
            }
        }
    }

    private V afterPut(K key, V old) {
        // putIfAbsent also counts a use, even when the key was already there and nothing was
        // stored.
        hit(key);
        if (srcCache.size() > maxSize) {
            reduce(key);
        }
        return old;
    }

    /**
     * 淘汰使用次数最少的条目，直到不超过 maxSize
     *
     * @param keep 本轮不淘汰的 key（刚放入的），可为 null
     */
    private synchronized void reduce(Object keep) {
        int over = srcCache.size() - maxSize;
        if (over <= 0) {
            return;
        }
        // Example: maxSize 2, with key a at 3 uses, b at 1, and c just put. over is 1, c is left
        // out, and b, the lowest, is removed.
        List<K> victims = srcCache.keySet().stream()
                .filter(k -> !k.equals(keep))
                .sorted(Comparator.comparingInt(k -> {
                    CountRef ref = counts.get(k);
                    return ref == null ? 0 : ref.count;
                }))
                .limit(over)
                .collect(Collectors.toList());
        // Each victim goes through remove(Object), which drops its count too, so evicted keys
        // leave no counts behind.
        victims.forEach(this::remove);
    }

    /**
     * 清掉 srcCache 里已不存在的计数，并把条目数收回到 maxSize 以内
     */
    @Override
    public void doCacheClear() {
        counts.keySet().removeIf(k -> !srcCache.containsKey(k));
        reduce(null);
    }

    @Override
    public V get(Object key) {
        V value = srcCache.get(key);
        // Misses are not counted, so looking up absent keys adds no entries to counts.
        if (value != null) {
            hit(key);
        }
        return value;
    }

    @Override
    public V put(K key, V value) {
        return afterPut(key, srcCache.put(key, value));
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return afterPut(key, srcCache.putIfAbsent(key, value));
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        m.forEach(this::put);
    }

    @Override
    public V remove(Object key) {
        counts.remove(key);
        return srcCache.remove(key);
    }

    @Override
    public boolean remove(Object key, Object value) {
        boolean removed = srcCache.remove(key, value);
        if (removed) {
            counts.remove(key);
        }
        return removed;
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        // Replacing a value leaves the key's count as it was.
        return srcCache.replace(key, oldValue, newValue);
    }

    @Override
    public V replace(K key, V value) {
        return srcCache.replace(key, value);
    }

    @Override
    public void clear() {
        srcCache.clear();
        counts.clear();
    }

    @Override
    public int size() {
        return srcCache.size();
    }

    @Override
    public boolean isEmpty() {
        return srcCache.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return srcCache.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return srcCache.containsValue(value);
    }

    @Override
    public Set<K> keySet() {
        return srcCache.keySet();
    }

    @Override
    public Collection<V> values() {
        return srcCache.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return srcCache.entrySet();
    }
}
