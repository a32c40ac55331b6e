package com.zalmevel.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.StreamUtils;

/**
 * A peer service for the remote-call tests: a second instance of this program (FrameworkApplication) in
 * its own JVM on a loopback port. Dubbo 2.7 keeps one bootstrap per JVM, so a peer can't share the test
 * JVM; it runs from the test classpath with the test JVM's --add-opens flags, plus the given program
 * arguments (e.g. --spring.application.name=peer-a, --spring.main.sources=PeerEndpoints). start() returns
 * once the peer's remote layer answers /sapi/framework/service/list/path; its output goes to
 * target/peer-PORT.log.
 */
public final class PeerProcess implements AutoCloseable {

    private final int port;

    private final List<String> args;

    private Process process;

    public PeerProcess(String... args) {
        this.port = freePort();
        this.args = Arrays.asList(args);
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public int port() {
        return port;
    }

    public String address() {
        return "127.0.0.1:" + port;
    }

    public PeerProcess start() throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (int i = 0; i < jvmArgs.size(); i++) {
            if (jvmArgs.get(i).startsWith("--add-")) {
                command.add(jvmArgs.get(i));
                if (!jvmArgs.get(i).contains("=") && i + 1 < jvmArgs.size()) {
                    command.add(jvmArgs.get(++i));
                }
            }
        }
        command.addAll(Arrays.asList("-Xmx384m", "-cp", System.getProperty("java.class.path"),
                "com.zalmevel.application.FrameworkApplication", "--server.port=" + port, "--server.address=127.0.0.1"));
        command.addAll(args);
        File log = new File("target/peer-" + port + ".log");
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive()) {
                throw new IllegalStateException("Peer on port " + port + " exited, see " + log + ":\n" + tail(log));
            }
            if (get("/sapi/framework/service/list/path").contains("\"result\":[")) {
                return this;
            }
            Thread.sleep(500);
        }
        close();
        throw new IllegalStateException("Peer on port " + port + " did not start, see " + log + ":\n" + tail(log));
    }

    /**
     * GET on the peer; the body, or "" when the peer does not answer 200.
     */
    public String get(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address() + path).openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            return "";
        }
    }

    @Override
    public void close() throws InterruptedException {
        if (null != process && process.isAlive()) {
            process.destroy();
            if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        }
    }

    private static String tail(File log) {
        try {
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            return String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()));
        } catch (IOException ex) {
            return ex.toString();
        }
    }
}
