/*
 * Starts the program once as a Spring Boot test on a random port, with all-in-one mode on, an HTTP
 * performance threshold of 0 and trace files under target/perf, then checks what start-up left
 * behind. The checks cover the system properties set by the start-up post-processors, the
 * weaver-app-stats.properties file and sys.appstartup.log, and a per-request performance file. One
 * test also boots a second application in the same JVM that fails on purpose, so the same stats
 * file and log then show a failed state.
 */
package com.zalmevel.framework;

import static com.zalmevel.framework.FrameworkEndpointsTest.lines;
import static com.zalmevel.framework.FrameworkEndpointsTest.waitFor;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalmevel.application.FrameworkApplication;
import com.zalmevel.framework.constant.StatsConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.core.env.Environment;

/**
 * Start-up post-processors and listeners, and the all-in-one performance files of slow requests.
 * This test JVM (one per class) reads weaver-env.properties from src/test/resources/env-home.
 */
@DirtiesContext
@SpringBootTest(classes = FrameworkApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "weaver.allinone=true",
        "weaver.architecture.performance.http.time=0",
        "weaver.monitor.trace.log.file.nfsPath=target/perf"})
class FrameworkStartupTest {

    // The runtime MXBean name has the form "pid@host", so "12345@host" gives "12345"; this is
    // compared with the pid the program records.
    private static final String PID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void weaverEnvHome() {
        // Points the program at the env-home test resource directory so start-up can find
        // weaver-env.properties there.
        System.setProperty("weaver.env.file.home", FrameworkStartupTest.class.getResource("/env-home").getPath());
    }

    @Autowired
    private Environment environment;

    @Test
    void postProcessorsSetTheSystemProperties() {
        assertThat(System.getProperty("app.name")).isEqualTo("zalmevel-framework");
        // The host address is stored masked: every octet but the last is "*", as in "*.*.*.17".
        assertThat(System.getProperty("host.ip")).matches("\\*\\.\\*\\.\\*\\.\\d+");
        assertThat(System.getProperty("log.time.zone")).matches("UTC[+-]?\\d+");
        // weaver-env.properties is merged into the system properties and the environment
        assertThat(System.getProperty("weaver.env.probe")).isEqualTo("from-weaver-env");
        assertThat(environment.getProperty("weaver.env.probe")).isEqualTo("from-weaver-env");
        // weaver.local.ip from that file wins; the local address list is comma separated
        assertThat(System.getProperty("weaver.local.ip")).isEqualTo("127.0.0.1");
        assertThat(System.getProperty("dubbo.protocol.host")).isEqualTo("127.0.0.1");
        assertThat(System.getProperty("weaver.local.ips")).matches("[0-9.]+(,[0-9.]+)*");
    }

    @Test
    void startupStatesAreRecordedAndAFailedStartToo() throws IOException {
        Properties stats = stats();
        // The stats file records state 6 with the description "ready" after a normal start; the
        // same file is read again after the failed start below.
        assertThat(stats.getProperty("weaver.framework.stats.app.state")).isEqualTo("6");
        assertThat(stats.getProperty("weaver.framework.stats.app.describe")).isEqualTo("ready");
        assertThat(stats.getProperty("weaver.framework.stats.app.pid")).isEqualTo(PID);
        // One log line carries the pid and "6-ready"; another is the " - pid|1|" summary, which
        // reads "|0|" after the failed start.
        assertThat(lines("sys.appstartup.log")).anyMatch(l -> l.contains("Pid[" + PID + "]") && l.contains("Current state[6-ready]"))
                .anyMatch(l -> l.contains(" - " + PID + "|1|"));

        // StatsConstant.success is static and shared with the running program, so it is set back
        // to true in finally; otherwise tests that run later would see false.
        StatsConstant.success = false;
        try {
            // A second application in this JVM, on port 0 so it does not clash with the test's
            // server; FailingStart throws during refresh, and the message is looked for anywhere
            // in the stack trace because it may arrive wrapped.
            assertThatThrownBy(() -> new SpringApplicationBuilder(FrameworkApplication.class, FailingStart.class)
                    .run("--server.port=0")).hasStackTraceContaining("start refused");
        } finally {
            StatsConstant.success = true;
        }
        // The failed start rewrites the same stats file: state -1, with the exception message kept
        // in errMsg.
        stats = stats();
        assertThat(stats.getProperty("weaver.framework.stats.app.state")).isEqualTo("-1");
        assertThat(stats.getProperty("weaver.framework.stats.app.errMsg")).contains("start refused");
        // StatsApplicationFail's record, and StatsAppStartupFailureBean's summary of a start that never got ready
        assertThat(lines("sys.appstartup.log")).anyMatch(l -> l.contains("Current state[-1-failed]"))
                .anyMatch(l -> l.contains(" - " + PID + "|0|"));
    }

    @Test
    void slowRequestIsWrittenByThePerformanceThread() throws InterruptedException {
        assertThat(rest.getForEntity("/sapi/framework/stats/jvm/json", String.class).getStatusCodeValue()).isEqualTo(200);
        // Performance files go under target/perf/runtime, in a directory named after today's date
        // as yyyy_MM_dd.
        Path day = Paths.get("target/perf/runtime", new SimpleDateFormat("yyyy_MM_dd").format(new Date()));
        // A background thread writes the file, so this polls until a non-empty file shows up.
        waitFor(() -> performanceFile(day) != null);
        assertThat(performanceFile(day).getName()).startsWith("0&");
    }

    // Returns the first non-empty file in dir whose name ends with the request path, with each "/"
    // replaced by "_". It returns null when there is none, or when listing fails (for example
    // because the directory does not exist yet), so the caller's waitFor keeps polling.
    private static File performanceFile(Path dir) {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(Path::toFile).filter(f -> f.getName().endsWith("&_sapi_framework_stats_jvm_json.log") && f.length() > 0)
                    .findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    // Loads weaver-app-stats.properties from the root of the test classpath directory, which
    // getResource("") resolves; the file is read fresh on each call so the second read sees the
    // state written after the failed start.
    private Properties stats() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(getClass().getClassLoader().getResource("").getPath(), "weaver-app-stats.properties"))) {
            properties.load(in);
        }
        return properties;
    }

    // SmartInitializingSingleton runs after every singleton has been created, so the failure comes
    // late in the context refresh.
    static class FailingStart implements SmartInitializingSingleton {
        @Override
        public void afterSingletonsInstantiated() {
            throw new IllegalStateException("start refused");
        }
    }
}
