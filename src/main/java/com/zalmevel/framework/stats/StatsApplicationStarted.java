/*
 * Records the APP_STARTED stage once per listener instance, for a named child context.
 */
package com.zalmevel.framework.stats;

import com.zalmevel.framework.enums.StatsAppState;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.util.StringUtils;

public class StatsApplicationStarted extends AbstractApplicationStats implements ApplicationListener<ApplicationStartedEvent> {
    private static final Logger log = LoggerFactory.getLogger(StatsApplicationStarted.class);

    private AtomicBoolean initialized = new AtomicBoolean(false);

    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        if (!isStatsEnabled()) return;
        String applicationName = event.getApplicationContext().getEnvironment().getProperty("spring.application.name");
        if (null == event.getApplicationContext().getParent() || StringUtils.isEmpty(applicationName)) {
            // Skipped events do not use up the once-only flag, so a later qualifying event can
            // still write.
            return;
        }
        try {
            // compareAndSet admits only the first qualifying event; the flag stays set even if
            // that write fails.
            if (initialized.compareAndSet(false, true)) {
                writeFile(null);
            }
        } catch (Throwable ex) {
            log.error("Stats application started error", ex);
        }
    }

    @Override
    protected StatsAppState buildState() {
        return StatsAppState.APP_STARTED;
    }
}
