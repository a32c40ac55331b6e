/*
 * Base for the startup-stage listeners. Each subclass supplies its stage through buildState.
 * writeFile rewrites a small key=value file in the class-loader root with that stage, its
 * description, the process id, the time and any extra lines. Each stage overwrites the previous
 * content, so the file shows the latest stage reached. Stages other than failure also log a
 * one-line record to the sys.appstartup.log logger.
 */
package com.zalmevel.framework.stats;

import com.zalmevel.framework.enums.StatsAppState;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public abstract class AbstractApplicationStats {
    protected static final Logger LOGGER_RECORD_FILE = LoggerFactory.getLogger("sys.appstartup.log");

    private static String STATS_ENABLED = "weaver.framework.stats.app.enabled";
    private static String APP_STATE = "weaver.framework.stats.app.state";
    private static String APP_DESCRIBE = "weaver.framework.stats.app.describe";
    private static String APP_PID = "weaver.framework.stats.app.pid";
    private static String APP_DATE = "weaver.framework.stats.app.date";
    private static String STATS_FILE = "weaver-app-stats.properties";
    protected static String APP_ERR = "weaver.framework.stats.app.errMsg";

    protected void writeFile(List<String> list) throws IOException {
        // append=false replaces the whole file. Lines are written as UTF-8 and end with CRLF.
        FileUtils.writeLines(buildPidFile(), StandardCharsets.UTF_8.name(), buildContent(list), "\r\n", false);
    }

    protected boolean isStatsEnabled() {
        // Stats are on unless this system property is set to something other than "true" (letter
        // case ignored).
        return Boolean.parseBoolean(System.getProperty(STATS_ENABLED, "true"));
    }

    protected List<String> buildContent(List<String> source) {
        // Takes the text before "@" in the runtime name; for example, "1234@host" gives "1234".
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        StatsAppState state = buildState();
        List<String> list = new ArrayList<>();
        list.add(buildKeyValue(APP_STATE, state.getCode()));
        list.add(buildKeyValue(APP_DESCRIBE, state.getDescribe()));
        list.add(buildKeyValue(APP_PID, pid));
        // Lines come in a fixed order: state, describe, pid, date, then the caller's lines. A
        // state line looks like "weaver.framework.stats.app.state=<code>".
        list.add(buildKeyValue(APP_DATE, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        if (!CollectionUtils.isEmpty(source)) {
            list.addAll(source);
        }
        // FAIL is skipped here because the failure listener logs its own record, with the stack
        // trace.
        if (!StatsAppState.FAIL.equals(buildState())) {
            LOGGER_RECORD_FILE.error("Framework startup record Pid[{}],Current dateTime[{}] | Current state[{}]", pid, new Date(), state.getCode() + "-" + state.getDescribe());
        }
        return list;
    }

    private String buildKeyValue(String key, String value) {
        return key + "=" + value;
    }

    protected File buildPidFile() {
        // The class loader's root resource, URI-decoded so that an escaped "%20" becomes a real
        // space before the path is used.
        String path = StringUtils.uriDecode(getClass().getClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
        return new File(path + File.separator + STATS_FILE);
    }

    protected abstract StatsAppState buildState();
}
