/*
 * Records the PREPARED_CONTEXT stage once per listener instance, for a named child context that is
 * already active.
 */
package com.zalmevel.framework.stats;

import com.zalmevel.framework.enums.StatsAppState;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.util.StringUtils;

public class StatsApplicationPrepared extends AbstractApplicationStats implements ApplicationListener<ApplicationPreparedEvent> {

    private static final Logger log = LoggerFactory.getLogger(StatsApplicationPrepared.class);
    private AtomicBoolean initialized = new AtomicBoolean(false);

    @Override
    public void onApplicationEvent(ApplicationPreparedEvent event) {
        if (!isStatsEnabled()) return;
        String applicationName = event.getApplicationContext().getEnvironment().getProperty("spring.application.name");
        // A parent, a name and an active context are all required. If any is missing, the write is
        // skipped without using up the once-only flag.
        if (null == event.getApplicationContext().getParent() || StringUtils.isEmpty(applicationName)
                || !event.getApplicationContext().isActive()) {
            return;
        }
        try {
            // compareAndSet lets only the first qualifying event write, even across threads. If
            // that write throws, the flag stays set and later events do not retry.
            if (initialized.compareAndSet(false, true)) {
                writeFile(null);
            }
        } catch (Throwable ex) {
            log.error("Stats application prepared error", ex);
        }
    }

    @Override
    protected StatsAppState buildState() {
        return StatsAppState.PREPARED_CONTEXT;
    }
}
