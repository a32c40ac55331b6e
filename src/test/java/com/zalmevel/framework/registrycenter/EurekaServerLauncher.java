/*
 * A Spring Boot application that runs only a Eureka server on 127.0.0.1. It loads just the
 * imported auto-configurations, and keeps the logging listener as its only initializer or
 * listener. main() starts it on a given port or on 8761, with the server neither registering with
 * itself nor fetching a registry. fork() launches main() in a child JVM that has the same java
 * binary, the same --add-opens flags and the test classpath. It then polls /eureka/apps until the
 * server answers 200, the child exits, or 120 s pass. The caller owns the returned process and
 * must destroy it.
 */
package com.zalmevel.framework.registrycenter;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.context.logging.LoggingApplicationListener;
import org.springframework.cloud.commons.util.UtilAutoConfiguration;
import org.springframework.cloud.netflix.eureka.EurekaClientAutoConfiguration;
import org.springframework.cloud.netflix.eureka.config.DiscoveryClientOptionalArgsConfiguration;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.cloud.netflix.eureka.server.EurekaServerAutoConfiguration;
import org.springframework.context.annotation.Configuration;

/**
 * Test host: a Eureka server (spring-cloud-netflix-eureka-server) on 127.0.0.1. It runs without the framework's (and
 * Dubbo's) initializers, listeners and auto-configurations that share its classpath.
 * <p>
 * Manual run: {@code java <--add-opens flags> -cp <test classpath> com.zalmevel.framework.registrycenter.EurekaServerLauncher [port]}
 * (default port 8761; see README). Tests call {@link #fork(int)}.
 */
@Configuration(proxyBeanMethods = false)
@EnableEurekaServer
@ImportAutoConfiguration({PropertyPlaceholderAutoConfiguration.class, ServletWebServerFactoryAutoConfiguration.class, DispatcherServletAutoConfiguration.class,
        WebMvcAutoConfiguration.class, HttpMessageConvertersAutoConfiguration.class, JacksonAutoConfiguration.class,
        UtilAutoConfiguration.class, DiscoveryClientOptionalArgsConfiguration.class, EurekaClientAutoConfiguration.class,
        EurekaServerAutoConfiguration.class})
public class EurekaServerLauncher {

    public static void main(String[] args) {
        // With no argument the port is 8761. fork() always passes one.
        String port = args.length > 0 ? args[0] : "8761";
        SpringApplication application = new SpringApplication(EurekaServerLauncher.class);
        // An empty initializer list stops those found on the shared classpath, the framework's
        // among them, from running in this server.
        application.setInitializers(Collections.emptyList());
        // Only the logging listener is kept, so logging is still set up while other listeners are
        // left out.
        application.setListeners(Collections.singletonList(new LoggingApplicationListener()));
        // The server neither registers with nor fetches from any Eureka. defaultZone points at
        // itself, so there is no other peer.
        application.run("--server.address=127.0.0.1", "--server.port=" + port, "--spring.application.name=eureka-server",
                "--eureka.client.register-with-eureka=false", "--eureka.client.fetch-registry=false",
                "--eureka.client.service-url.defaultZone=http://127.0.0.1:" + port + "/eureka/",
                // registrations show at once; no wait for peers that are not there
                "--eureka.server.use-read-only-response-cache=false", "--eureka.server.wait-time-in-ms-when-sync-empty=0",
                "--eureka.server.enable-self-preservation=false", "--eureka.dashboard.enabled=false");
    }

    /**
     * Starts the server in a JVM of its own and waits until it answers: this JVM's test classpath plus the XML codec in
     * target/eureka-server-lib, this JVM's --add-opens flags; output in target/eureka-server.log.
     */
    public static Process fork(int port) throws Exception {
        List<String> command = new ArrayList<>();
        // The child uses the same java binary as this JVM.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // The --add-opens flags of this JVM are copied, so the child runs under the same module
        // access.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("--add-opens")).forEach(command::add);
        command.add("-cp");
        // surefire.test.class.path is preferred and java.class.path is the fallback. The jars in
        // target/eureka-server-lib are appended through a wildcard entry.
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                + File.pathSeparator + "target/eureka-server-lib/*");
        command.add(EurekaServerLauncher.class.getName());
        command.add(String.valueOf(port));
        // Errors are merged into standard output, and both go to a log file relative to the
        // working directory.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/eureka-server.log")).start();
        long deadline = System.currentTimeMillis() + 120_000;
        // The loop also stops early if the child exits, for example on a startup error.
        while (System.currentTimeMillis() < deadline && process.isAlive()) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/eureka/apps").openConnection();
                // A 200 from /eureka/apps means the server is serving requests. Any other code
                // keeps the polling going.
                if (connection.getResponseCode() == 200) {
                    return process;
                }
            } catch (IOException notYet) {
                // not listening yet
            }
            Thread.sleep(500);
        }
        // The child is killed on timeout or exit, so a hung server does not outlive the test run.
        process.destroyForcibly();
        throw new IllegalStateException("Eureka server did not start, see target/eureka-server.log");
    }
}
