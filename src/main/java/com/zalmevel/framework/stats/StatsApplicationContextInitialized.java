/*
 * Records the INIT_CONTEXT stage when a child application context with a spring.application.name
 * is initialized. It also caches the system properties and environment variables as JSON in
 * StatsConstant.ENV_CACHE. StatsApplicationFail prints that cache if startup later fails, so the
 * cache must be filled here before any failure.
 */
package com.zalmevel.framework.stats;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.constant.StatsConstant;
import com.zalmevel.framework.enums.StatsAppState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.StringUtils;

public class StatsApplicationContextInitialized extends AbstractApplicationStats implements ApplicationListener<ApplicationContextInitializedEvent> {

    private static final Logger log = LoggerFactory.getLogger(StatsApplicationContextInitialized.class);


    @Override
    public void onApplicationEvent(ApplicationContextInitializedEvent event) {
        if (!isStatsEnabled()) return;
        String applicationName = event.getApplicationContext().getEnvironment().getProperty("spring.application.name");
        // Root contexts (those with no parent) and unnamed applications are skipped; only a named
        // child context is recorded.
        if (null == event.getApplicationContext().getParent() || StringUtils.isEmpty(applicationName)) {
            return;
        }

        try {
            // The cache is filled before writeFile, so a file error cannot leave it empty.
            // writeEnvCache catches its own errors, so the file is still written.
            writeEnvCache(event.getApplicationContext().getEnvironment());
            writeFile(null);
        } catch (Throwable ex) {
            log.error("Stats application context initialized error", ex);
        }
    }

    @Override
    protected StatsAppState buildState() {
        return StatsAppState.INIT_CONTEXT;
    }

    private void writeEnvCache(ConfigurableEnvironment environment) {
        try {
            // Stored under the keys "sys" and "env", which are the keys printfEnvInfo in
            // StatsApplicationFail reads.
            String sysInfo = JSON.toJSONString(environment.getSystemProperties());
            String envInfo = JSON.toJSONString(environment.getSystemEnvironment());
            StatsConstant.ENV_CACHE.put("sys", sysInfo);
            StatsConstant.ENV_CACHE.put("env", envInfo);
        } catch (Throwable ex) {
            log.error("Stat load env failed.", ex);
        }
    }
}
