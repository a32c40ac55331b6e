/*
 * Generates trace IDs as 64-bit numbers made of milliseconds since a fixed epoch, a 10-bit worker
 * id and a 12-bit per-millisecond sequence. The static state behind the IDs is guarded by a
 * synchronized method, so IDs never repeat within one JVM.
 */
package com.zalmevel.framework.remote.utils;

import com.zalmevel.framework.remote.common.utils.NetworkUtils;

/**
 * 雪花算法生成调用链路ID: 41位时间戳(毫秒) + 10位机器码 + 12位序列号
 */
public class SnowFlakeUtil {

    /** 起始时间 2020-01-01 00:00:00 UTC */
    private static final long EPOCH = 1577836800000L;

    private static final long WORKER_ID_BITS = 10L;

    private static final long SEQUENCE_BITS = 12L;

    /**
     * The mask is 4095, so each millisecond allows 4096 IDs.
     */
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    /** 机器码取本机ip的散列值 */
    private static final long WORKER_ID = (NetworkUtils.getLocalNetworkIp().hashCode() & 0x7fffffff) % (1L << WORKER_ID_BITS);

    /**
     * Together with the sequence, this holds the last millisecond used. Both are guarded by the
     * class lock.
     */
    private static long lastTimestamp = -1L;

    private static long sequence = 0L;

    private static synchronized long getUniqueId() {
        long timestamp = System.currentTimeMillis();
        // 时钟回拨时沿用上一次的时间戳, 保证单调递增
        if (timestamp < lastTimestamp) {
            timestamp = lastTimestamp;
        }
        // After a clock rollback, the timestamp equals the last one, so the sequence keeps
        // counting instead of restarting.
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // For example, 4095 + 1 masked becomes 0. The thread then spins until the clock passes
            // the last timestamp, so no ID repeats.
            if (sequence == 0) {
                // 同一毫秒内序列号用尽, 等待下一毫秒
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // The time part is shifted left by 22 bits. For example, 1000 ms after the epoch, worker 5
        // and sequence 3 give (1000 << 22) | (5 << 12) | 3.
        return ((timestamp - EPOCH) << (WORKER_ID_BITS + SEQUENCE_BITS)) | (WORKER_ID << SEQUENCE_BITS) | sequence;
    }

    public static String getUniqueIdOfString() {
        return String.valueOf(getUniqueId());
    }
}
