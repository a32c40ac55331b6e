/*
 * On context shutdown, logs the startup summary if startup never reached the ready stage.
 * StatsApplicationReady sets StatsConstant.success, which makes destroy return at once.
 */
package com.zalmevel.framework.stats;

import com.zalmevel.framework.constant.StatsConstant;

import javax.annotation.PreDestroy;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class StatsAppStartupFailureBean implements Ordered {

    /**
     * Shut-down
     */
    @PreDestroy
    private void destroy() {
        if (StatsConstant.success) {
            return;
        }
        // The finish time is stamped here, at shutdown, because the ready stage that would
        // normally set it was never reached.
        StatsConstant.finishTime = System.currentTimeMillis();
        StatsAppsStartupLog.log();
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
