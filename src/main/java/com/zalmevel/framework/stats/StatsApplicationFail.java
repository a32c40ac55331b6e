/*
 * On startup failure, writes the FAIL stage with an error line appended. It then prints the
 * environment cached earlier by StatsApplicationContextInitialized and logs a failure record with
 * the stack trace. buildContent skips its own record for FAIL, so recordToFile writes the only
 * record for this stage.
 */
package com.zalmevel.framework.stats;

import com.google.common.collect.Lists;
import com.zalmevel.framework.constant.StatsConstant;
import com.zalmevel.framework.enums.StatsAppState;
import com.zalmevel.framework.util.StackUtils;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;

public class StatsApplicationFail extends AbstractApplicationStats implements ApplicationListener<ApplicationFailedEvent> {

    private static final Logger log = LoggerFactory.getLogger(StatsApplicationFail.class);

    @Override
    public void onApplicationEvent(ApplicationFailedEvent event) {
        if (!isStatsEnabled()) return;
        try {
            List<String> list = Lists.newArrayList();
            // A null exception yields an empty string, which is still written as a blank line
            // after the fixed lines.
            list.add(getErrCause(event.getException()));
            writeFile(list);
            // The context can be null here; when it is, the environment printout is skipped.
            if (null != event.getApplicationContext()) {
                printfEnvInfo(event.getApplicationContext().getEnvironment());
            }
            recordToFile(event);

        } catch (Throwable ex) {
            log.error("Stats application fail error", ex);
        }
    }

    @Override
    protected StatsAppState buildState() {
        return StatsAppState.FAIL;
    }

    private void printfEnvInfo(ConfigurableEnvironment env) {
        // Values come from the cache, not from env. If the cache was never filled, they appear as
        // "null" in the text.
        String sysInfo = StatsConstant.ENV_CACHE.get("sys");
        String envInfo = StatsConstant.ENV_CACHE.get("env");

        String logInfo = String.format("Framework env ==> SystemProperties -> %s \n SystemEnvironment -> %s", sysInfo, envInfo);

        log.error(logInfo);

    }

    private String getErrCause(Throwable ex) {
        if (null == ex) {
            return "";
        }
        // The form is "<toString>: <message> & <stack text>", prefixed with the errMsg key and
        // written as a single value.
        String msg = String.format("%s: %s & %s", ex.toString(), ex.getMessage(), StackUtils.printStackTrace(ex, true));
        return APP_ERR + "=" + msg;
    }

    private void recordToFile(ApplicationFailedEvent event) {
        // Uses the same pid extraction as buildContent.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        LOGGER_RECORD_FILE.error("Framework startup record Pid[{}],Current dateTime[{}] | Current state[{}] | \n errMsg==>[{}] ", pid, new Date(), StatsAppState.FAIL.getCode() + "-" + StatsAppState.FAIL.getDescribe(), StackUtils.printStackTrace(event.getException(), false));
    }
}
