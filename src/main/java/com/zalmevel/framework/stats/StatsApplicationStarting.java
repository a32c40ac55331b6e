/*
 * Records the START stage at the first starting event. As the earliest stage, it needs no context
 * or name check.
 */
package com.zalmevel.framework.stats;

import com.zalmevel.framework.enums.StatsAppState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationListener;

/**
 * application starting
 */
public class StatsApplicationStarting extends AbstractApplicationStats implements ApplicationListener<ApplicationStartingEvent> {

    private static final Logger log = LoggerFactory.getLogger(StatsApplicationStarting.class);

    /**
     * Static, so the write happens once per loaded class, across all instances.
     */
    private static volatile boolean initialized = false;

    @Override
    public void onApplicationEvent(ApplicationStartingEvent event) {
        if (!isStatsEnabled()) return;
        if (initialized) {
            return;
        }
        try {
            writeFile(null);
        } catch (Throwable ex) {
            log.error("Stats application starting error", ex);
        }
        // The flag is set after the attempt, so a failed write is not retried.
        initialized = true;
    }

    @Override
    protected StatsAppState buildState() {
        return StatsAppState.START;
    }
}
