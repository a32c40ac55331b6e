/*
 * Records the ENVIRONMENT stage once the environment is prepared, provided spring.application.name
 * is set.
 */
package com.zalmevel.framework.stats;

import com.zalmevel.framework.enums.StatsAppState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.util.StringUtils;

public class StatsApplicationEnvironmentPrepared extends AbstractApplicationStats implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {

    private static final Logger log = LoggerFactory.getLogger(StatsApplicationEnvironmentPrepared.class);

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        if (!isStatsEnabled()) return;
        String applicationName = event.getEnvironment().getProperty("spring.application.name");
        // Only the name is checked; this stage has no application context to test for a parent.
        if (StringUtils.isEmpty(applicationName)) {
            return;
        }
        try {
            // Errors are logged and swallowed, so writing stats never stops startup.
            writeFile(null);
        } catch (Throwable ex) {
            log.error("Stats application environment prepared error", ex);
        }
    }

    @Override
    protected StatsAppState buildState() {
        return StatsAppState.ENVIRONMENT;
    }
}
