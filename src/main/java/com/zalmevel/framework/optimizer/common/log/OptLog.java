/*
 * Writes optimizer timing messages through SLF4J at info level, each prefixed with :opt: and the
 * caller's class name. Timings come either from a per-thread start time kept in a ThreadLocal or
 * from a Spring StopWatch that the caller passes in and keeps.
 */
package com.zalmevel.framework.optimizer.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

/**
 * 性能日志
 *
 * 【说明】
 * 1、出现在日志中，以“:opt:”开头，之后的一些内容，以“* ”或“=>”开头，便于grep
 */
public class OptLog {

    private static final Logger log = LoggerFactory.getLogger(OptLog.class);

    /**
     * Start time of the current thread's timing, set by startLog and cleared by stopLog; starts do
     * not nest, and a second start overwrites the first.
     */
    private static ThreadLocal<Long> TL_TIME = new ThreadLocal();

    public static void log(Class cls, String message) {
        log.info(":opt:" + cls.getName() + ":" + message);
    }

    public static void log(Class cls, String message, long usedTime) {
        log(cls, message + "(" + usedTime + "ms)");
    }

    public static void startLog(Class cls, String message) {
        startLog();
        if (message != null && !"".equals(message)) {
            log(cls, "start => " + message);
        }
    }

    public static void startLog() {
        TL_TIME.set(System.currentTimeMillis());
    }

    public static void stopLog(Class cls, String message) {
        // Precondition: startLog ran on this thread, otherwise the get returns null and unboxing
        // throws NullPointerException. Example: a start at 1000 and a stop at 1250 logs (250ms).
        log(cls, "stop => " + message + "(" + (System.currentTimeMillis() - TL_TIME.get()) + "ms)");
        TL_TIME.remove();
    }

    public static void startLog(Class cls, StopWatch sw, String message) {
        startLog(sw);
        if (message != null && !"".equals(message)) {
            log(cls, "start => " + message);
        }
    }

    public static void startLog(StopWatch sw) {
        // A running watch is left as it is, so a second start does not throw IllegalStateException
        // from StopWatch.start.
        if (!sw.isRunning()) {
            sw.start();
        }
    }

    public static void stopLog(Class cls, StopWatch sw, String message) {
        stopLog(cls, sw, message, -1);
    }

    public static void stopTotalLog(Class cls, StopWatch sw, String message) {
        // Reports the sum of all tasks the watch has timed instead of only the latest one.
        stopLog(cls, sw, message, -1, false);
    }

    public static void stopLog(Class cls, StopWatch sw, String message, int timeLength) {
        stopLog(cls, sw, message, timeLength, true);
    }

    public static void stopTotalLog(Class cls, StopWatch sw, String message, int timeLength) {
        stopLog(cls, sw, message, timeLength, false);
    }

    private static void stopLog(Class cls, StopWatch sw, String message, int timeLength, boolean last) {
        if (sw.isRunning()) {
            sw.stop();
        }
        // A negative timeLength always logs. A positive one logs only when the chosen time exceeded
        // it, marked "(OOOOO)". Zero logs nothing.
        if (timeLength < 0) {
            log(cls, "stop => " + message + "(" + (last ? sw.getLastTaskTimeMillis() : sw.getTotalTimeMillis()) + "ms)");
        } else if (timeLength > 0) {
            if ((last ? sw.getLastTaskTimeMillis() : sw.getTotalTimeMillis()) > timeLength) {
                log(cls, "stop => " + message + "(" + (last ? sw.getLastTaskTimeMillis() : sw.getTotalTimeMillis()) + "ms)(OOOOO)");
            }
        }
    }

}
