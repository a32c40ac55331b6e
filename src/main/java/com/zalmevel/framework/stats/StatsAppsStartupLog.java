/*
 * Writes one pipe-delimited startup record to a dedicated logger from the shared StatsConstant
 * timing fields, which must be set before calling.
 */
package com.zalmevel.framework.stats;

import com.zalmevel.framework.constant.StatsConstant;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StatsAppsStartupLog {
    private static Logger log = LoggerFactory.getLogger("sys.appstartup.log");

    public static final void log() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        // Fields are PID, success as 1 or 0, start and finish times to milliseconds, then elapsed
        // milliseconds; for example, start 1000 and finish 3500 give 2500.
        log.info(System.getProperty("PID") + "|" + (StatsConstant.success ? 1 : 0) + "|" + sdf.format(new Date(StatsConstant.startTime)) + "|" + sdf.format(new Date(StatsConstant.finishTime)) + "|" + (StatsConstant.finishTime - StatsConstant.startTime) + "\n");
    }
}
