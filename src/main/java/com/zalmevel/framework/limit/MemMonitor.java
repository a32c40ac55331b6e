/*
 * Samples JVM memory pools and garbage collectors on a fixed-delay background schedule and logs
 * one tab-separated line for each sample. getMonitorInfo builds a MemBean with sizes in KB and GC
 * counts and times, stores it in the volatile field, then passes it to writeMonitorInfo.
 * writeMonitorInfo turns usage into percentages and sets the static gcMemWarnFlag when the old
 * generation is over the configured percent and full GC counts keep rising. The static
 * limitFilterConfig must be assigned before start() is called, because both the schedule and the
 * warning threshold read it.
 */
package com.zalmevel.framework.limit;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @descri    JVM状态快照
 */
public class MemMonitor {

	private static final Logger logger = LoggerFactory.getLogger(MemMonitor.class);
    private static final int logtype = 2;
    private final static String SPLIT_STR = "\t";// 分隔符
    // JVM监控显示对象
    private volatile MemBean mb = null;
    // 输出日志
    private StringBuffer sbc = new StringBuffer();
    /**
     * Lowercased collector names, compared with equals against each GC bean's lowercased name to
     * sort its counts into the young columns (YGC) or the old columns (FGC below).
     */
    private static final String YGC1 = "Copy".toLowerCase();
    private static final String YGC2 = "ParNew".toLowerCase();
    private static final String YGC3 = "PS Scavenge".toLowerCase();
    private static final String YGC4 = "Garbage collection optimized for short pausetimes Young Collector".toLowerCase();
    private static final String YGC5 = "Garbage collection optimized for throughput Young Collector".toLowerCase();
    private static final String YGC6 = "Garbage collection optimized for deterministic pausetimes Young Collector".toLowerCase();
    /**
     * Old-generation collector names; a bean matching one of these fills the FGC and FGCT values.
     */
    private static final String OGC1 = "MarkSweepCompact".toLowerCase();
    private static final String OGC2 = "PS MarkSweep".toLowerCase();
    private static final String OGC3 = "ConcurrentMarkSweep".toLowerCase();
    private static final String OGC4 ="Garbage collection optimized for short pausetimes Old Collector".toLowerCase();
    private static final String OGC5 = "Garbage collection optimized for throughput Old Collector".toLowerCase();
    private static final String OGC6 = "Garbage collection optimized for deterministic pausetimes Old Collector".toLowerCase();
    
    private static Map<String, String> oldTenu = new HashMap<String, String>();
    private static Map<String, String> oldGCCount = new HashMap<String, String>();
    private static boolean cpuFlag = true;
	private static long checkLongTime = 0;
    private static long gcCheckTime = 0; 
    /**
     * Full GC counts from the last two over-threshold checks, index 0 older and index 1 newer;
     * they persist across samples so growth can be compared over consecutive runs.
     */
    private static long[] gcArray = new long[2];
	public static boolean memWarnFlag = false;
	public static boolean gcMemWarnFlag = false;
	
	public static WeaverLimitFilterConfig limitFilterConfig;
	
    /**
     * A single thread, so samples run one at a time and never in parallel.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    
    public void start() {
        // The delay is in seconds; zero or a negative value means nothing is scheduled.
        int memMonitorDelay = limitFilterConfig.getJvmMonitorFrequency();
        //开启监控刷新
        if (memMonitorDelay > 0) {
            // The first run is immediate, and each later run starts the given delay after the
            // previous one ends.
            executor.scheduleWithFixedDelay(() -> {
                // The exception is caught here because an exception escaping a
                // scheduleWithFixedDelay task would stop all of its later runs.
                try {
                    getMonitorInfo();
                } catch (Exception e) {
                    logger.error("MemMonitor getMonitorInfo error",e);
                    e.printStackTrace();
                }
            }, 0, memMonitorDelay, TimeUnit.SECONDS);
        }
    }

    /**
     * Stops future runs without interrupting a sample that is already in progress.
     */
    public void shutdown() {
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }

    public void getMonitorInfo() {
        //监控对象
        MemBean mb = new MemBean();
        String nowdatetime = getCurrentTimeString();
        List<MemoryPoolMXBean> beans = ManagementFactory.getMemoryPoolMXBeans();
        // Java8取消了永久代，元数据移动到本地内存
        for (MemoryPoolMXBean bean : beans) {
            // Pool names are lowercased and matched by substring, so both "Eden Space" and "PS
            // Eden Space" fall into the Eden bucket.
            String bname = bean.getName().toLowerCase();
            if (bname.indexOf("Eden Space".toLowerCase()) != -1) {
                MemoryUsage memoryUsage = bean.getUsage();
                mb.setECommitted(memoryUsage.getCommitted() / 1024);
                mb.setEUsed(memoryUsage.getUsed() / 1024);
            }
            else if (bname.indexOf("Survivor Space".toLowerCase()) != -1) {
                MemoryUsage memoryUsage =bean.getUsage();
                // Survivor and old-generation values are added up across every matching pool,
                // while Eden and Perm values are overwritten by the last match.
                mb.setSCommitted(mb.getSCommitted() + memoryUsage.getCommitted() / 1024);
                mb.setSUsed(mb.getSUsed() + memoryUsage.getUsed() / 1024);
            }
            else if (bname.indexOf("Tenured Gen".toLowerCase()) != -1 || bname.indexOf("Old Gen".toLowerCase()) != -1) {
                MemoryUsage memoryUsage =bean.getUsage();
                mb.setTCommitted(mb.getTCommitted() + memoryUsage.getCommitted() / 1024);
                mb.setTUsed(mb.getTUsed() + memoryUsage.getUsed() / 1024);
            }
            else if (bname.indexOf("Perm Gen".toLowerCase()) != -1) {
                MemoryUsage usage = bean.getUsage();
                mb.setPCommitted(usage.getCommitted() / 1024);
                mb.setPUsed(usage.getUsed() / 1024);
            }
        }
        List<GarbageCollectorMXBean> gBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean bean : gBeans) {
        	    String bname = bean.getName().toLowerCase();
        	    // YoungGen
            if (YGC1.equals(bname) || YGC2.equals(bname) || YGC3.equals(bname)||
                YGC4.equals(bname) || YGC5.equals(bname) || YGC6.equals(bname)) {
                 mb.setYGC(bean.getCollectionCount());
                 mb.setYGCT(bean.getCollectionTime());
            }
            // OldGen
            if (OGC1.equals(bname) || OGC2.equals(bname) || OGC3.equals(bname) || 
            	OGC4.equals(bname) || OGC5.equals(bname) || OGC6.equals(bname)) {
                 mb.setFGC(bean.getCollectionCount());
                 mb.setFGCT(bean.getCollectionTime());
            }
        }
        // 设置当前时间
        mb.setCurrentTime(nowdatetime);
        // The field must be assigned before writeMonitorInfo runs, because that method reads the
        // timestamp and full GC count from this.mb rather than from its argument.
        this.mb = mb;
        writeMonitorInfo(mb);
    }

    /**
     * Returns the latest published snapshot, which is null until the first sample completes.
     */
    public Object getMonitorToShow() {
        return mb;
    }
    
    public void writeMonitorInfo(final MemBean mm) {
        // Locale.ROOT keeps '.' as the decimal separator, so Float.parseFloat can read the
        // formatted percentages back; "###.##" keeps at most two decimals.
        DecimalFormat df = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // 重置日志缓存
        sbc = new StringBuffer();
        sbc.append(mb.getCurrentTime()).append(SPLIT_STR);
        // 幸存区(百分比)
        sbc.append(FormatValueLog(mm.getSCommitted(), mm.getSUsed(), df)).append(SPLIT_STR);
        // 新生代(百分比)
        sbc.append(FormatValueLog(mm.getECommitted(), mm.getEUsed(), df)).append(SPLIT_STR);
        // 老年代(百分比)
        sbc.append(FormatValueLog(mm.getTCommitted(), mm.getTUsed(), df)).append(SPLIT_STR);
        // An empty percentage, when committed memory is 0, parses to the default 0 and never
        // exceeds the threshold. Example: 3072 KB committed and 2765 KB used gives "90.01", which
        // warns only if the configured percent is below 90.01.
        if (getFloatValue(FormatValueLog(mm.getTCommitted(), mm.getTUsed(), df), 0) > limitFilterConfig.getJvmMonitorTUsedPercent()) {
        	 long gccount = mb.getFGC();
        	 if (gccount > 0) {
        		 // 连续两次检测到Full GC次数增长时告警
        		 if ((gccount - gcArray[1]) >= 1 && (gcArray[1] - gcArray[0]) >= 1) {
        			 gcMemWarnFlag = true;
        		 } else {
        			 gcMemWarnFlag = false;
        		 }
        		 gcArray[0] = gcArray[1];
        		 gcArray[1] = gccount;
        	 }
        }
        // 永久代(百分比)
        sbc.append(FormatValueLog(mm.getPCommitted(), mm.getPUsed(), df)).append(SPLIT_STR);
        // 新生代GC次数
        sbc.append(mm.getYGC()).append(SPLIT_STR);
        // 新生代GC时间
        sbc.append(df.format(mm.getYGCT() / 1000.0f)).append(SPLIT_STR);
        // 老生代GC次数
        sbc.append(mm.getFGC()).append(SPLIT_STR);
        // 老年代GC时间
        sbc.append(df.format(mm.getFGCT() / 1000.0f)).append(SPLIT_STR);
        // 总GC时间
        sbc.append(df.format((mm.getFGCT() + mm.getYGCT()) / 1000.0f)).append(SPLIT_STR);
        logger.info(sbc.toString());
    }
    
    /**
     * Returns used/commit as a percentage string, or "" when commit is 0 or negative, which avoids
     * division by zero. Example: 512 of 2048 gives "25".
     */
    private static String FormatValueLog(long commit, long used, DecimalFormat df) {
        String rs = "";
        if (commit > 0) {
            // 使用百分比
            float d = ((float) used / (float) commit) * 100;
            return rs + df.format(d);
        }
        return rs;
    }

    /**
     * Any parse failure, including the empty string from FormatValueLog, yields def.
     */
    private static float getFloatValue(String v, float def) {
        try {
            return Float.parseFloat(v);
        } catch (Exception ex) {
        }
        return def;
    }
    
    private static String getCurrentTimeString() {
        // A new formatter is made on each call because SimpleDateFormat instances keep mutable
        // state.
        java.text.SimpleDateFormat SDF = new java.text.SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        return SDF.format(calendar.getTime());
    }
}
