package com.zalmevel.stubs.nacos;

import com.zalmevel.stubs.StandInServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;

/**
 * Stand-in for a Nacos 1.x server, config part only: the v1 HTTP config API that nacos-client 1.4.2 calls
 * (GET/POST /nacos/v1/cs/configs to read and publish a dataId, POST /nacos/v1/cs/configs/listener for the
 * long-poll that tells a listener which of its dataIds changed). It keeps the published contents in memory,
 * by namespace (tenant), group and dataId. No login (start it for clients without username).
 * Manual run: {@code java -cp <classpath> com.zalmevel.stubs.nacos.NacosServer [port]}.
 */
public class NacosServer extends StandInServer {

    private static final String CONFIGS = "/nacos/v1/cs/configs";

    private static final long MAX_HOLD = 3000;

    private static final char WORD = 2;

    private static final char LINE = 1;

    private final Map<String, String> contents = new ConcurrentHashMap<>();

    public NacosServer(int port) {
        super(port);
    }

    public static void main(String[] args) {
        System.out.println("nacos stand-in on " + new NacosServer(args.length > 0 ? Integer.parseInt(args[0]) : 8848).getAddress());
    }

    /**
     * The stored content of a dataId, null when none was published.
     */
    public String getContent(String tenant, String group, String dataId) {
        return contents.get(key(tenant, group, dataId));
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        Map<String, String> p = request.getParams();
        if (CONFIGS.equals(request.getPath()) && "GET".equals(request.getMethod())) {
            String content = getContent(p.get("tenant"), p.get("group"), p.get("dataId"));
            return content == null ? Reply.text(404, "config data not exist") : Reply.text(200, content);
        }
        if (CONFIGS.equals(request.getPath()) && "POST".equals(request.getMethod())) {
            if (isBlank(p.get("dataId")) || isBlank(p.get("group")) || p.get("content") == null) {
                return Reply.text(400, "dataId, group and content are required");
            }
            synchronized (this) {
                contents.put(key(p.get("tenant"), p.get("group"), p.get("dataId")), p.get("content"));
                notifyAll();
            }
            return Reply.text(200, "true");
        }
        if ((CONFIGS + "/listener").equals(request.getPath()) && "POST".equals(request.getMethod())) {
            return listen(p.get("Listening-Configs"), request.header("Long-Pulling-Timeout"),
                    "true".equals(request.header("Long-Pulling-Timeout-No-Hangup")));
        }
        return Reply.text(404, "no such api: " + request.getMethod() + " " + request.getPath());
    }

    /**
     * Answers at once with the dataIds whose md5 differs from the client's, or, when none does, holds the
     * request until a publish changes one or the client's timeout (less half a second) passes, at most
     * {@link #MAX_HOLD} ms: a real server holds the full 29.5 s, but a listener that a client adds meanwhile
     * only joins its next poll, so this one answers sooner (the client just polls again).
     */
    private Reply listen(String probe, String timeoutHeader, boolean noHangup) throws Exception {
        long timeout = Long.parseLong(timeoutHeader == null ? "30000" : timeoutHeader) - 500;
        long deadline = System.currentTimeMillis() + Math.max(0, Math.min(timeout, MAX_HOLD));
        String changed;
        synchronized (this) {
            while ((changed = changed(probe)).isEmpty() && !noHangup && System.currentTimeMillis() < deadline) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
        return Reply.text(200, URLEncoder.encode(changed, "UTF-8"));
    }

    /**
     * probe lines: dataId WORD group WORD md5 [WORD tenant] LINE; the answer: dataId WORD group [WORD tenant] LINE
     */
    private String changed(String probe) throws Exception {
        StringBuilder changed = new StringBuilder();
        for (String line : probe == null ? new String[0] : probe.split(String.valueOf(LINE))) {
            String[] f = line.split(String.valueOf(WORD), -1);
            if (f.length < 3) {
                continue;
            }
            String tenant = f.length > 3 ? f[3] : null;
            if (!f[2].equals(md5(getContent(tenant, f[1], f[0])))) {
                changed.append(f[0]).append(WORD).append(f[1]);
                if (!isBlank(tenant)) {
                    changed.append(WORD).append(tenant);
                }
                changed.append(LINE);
            }
        }
        return changed.toString();
    }

    private static String md5(String content) throws Exception {
        if (content == null) {
            return "";
        }
        return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    private static String key(String tenant, String group, String dataId) {
        return (tenant == null ? "" : tenant) + "+" + group + "+" + dataId;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
