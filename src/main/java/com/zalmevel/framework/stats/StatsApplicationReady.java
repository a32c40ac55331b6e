/*
 * Marks startup as complete. The first qualifying ready event sets StatsConstant.success and
 * finishTime and logs the startup summary. Every qualifying event writes the DONE stage to the
 * stats file. Setting success is what stops StatsAppStartupFailureBean from logging a failure
 * summary at shutdown.
 */
package com.zalmevel.framework.stats;

import com.zalmevel.framework.constant.StatsConstant;
import com.zalmevel.framework.enums.StatsAppState;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.util.StringUtils;

public class StatsApplicationReady extends AbstractApplicationStats implements ApplicationListener<ApplicationReadyEvent>, Ordered {

    private static final Logger log = LoggerFactory.getLogger(StatsApplicationReady.class);

    private AtomicBoolean initialized = new AtomicBoolean(false);

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        if (!isStatsEnabled()) return;
        String applicationName = event.getApplicationContext().getEnvironment().getProperty("spring.application.name");
        if (null == event.getApplicationContext().getParent() || StringUtils.isEmpty(applicationName)) {
            return;
        }
        // Only the first event per instance logs the summary; the file write below is not guarded
        // and repeats on each event.
        if (initialized.compareAndSet(false, true)) {
            printfLog();
        }
        try {
            writeFile(null);
        } catch (Throwable ex) {
            log.error("Stats application ready error", ex);
        }
    }

    @Override
    public int getOrder() {
        // Lowest precedence, so this listener runs after other ordered listeners of the same
        // event.
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    protected StatsAppState buildState() {
        return StatsAppState.DONE;
    }

    private void printfLog() {
        // success is set first, because the shutdown bean checks it to decide whether to log.
        StatsConstant.success = true;
        StatsConstant.finishTime = System.currentTimeMillis();
        StatsAppsStartupLog.log();
    }


}
