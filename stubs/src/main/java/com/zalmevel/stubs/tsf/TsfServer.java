package com.zalmevel.stubs.tsf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.stubs.StandInServer;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Stand-in for Tencent TSF, the parts the tsfconsul config center uses:
 * <ul>
 * <li>TSF's cloud API as tencentcloud-sdk-java calls it (POST / with a JSON body, the action in header
 * X-TC-Action, answers {"Response":{…}}): CreatePublicConfig, DescribePublicConfigs, ReleasePublicConfig,
 * CreateConfig, DescribeConfigs, ReleaseConfig, DescribeSimpleGroups. Configs are versions (name + version,
 * listed newest first); a release puts the config into its namespace (public) or deployment group
 * (application config). The TC3 signature is not checked.</li>
 * <li>the Consul KV reads of TSF's consul (GET /v1/kv/{prefix}?recurse, as spring-cloud-consul-config reads
 * them): the released configs of a namespace at config/application/{namespaceId}/data, those of a group at
 * config/application/{applicationId}/{groupId}/data, as one YAML text (one document per config, the latest
 * released last).</li>
 * </ul>
 * Deployment groups are made outside these APIs: {@link #addGroup}.
 * Manual run: {@code java -cp <classpath> com.zalmevel.stubs.tsf.TsfServer [port [groupId,namespaceId,applicationId,applicationName]…]}.
 */
public class TsfServer extends StandInServer {

    private final List<JSONObject> configs = new CopyOnWriteArrayList<>();

    private final List<JSONObject> groups = new CopyOnWriteArrayList<>();

    /** consul key -> config name -> released config */
    private final Map<String, Map<String, JSONObject>> released = new ConcurrentHashMap<>();

    private final AtomicLong ids = new AtomicLong();

    /** the consul index, raised on each release */
    private final AtomicLong index = new AtomicLong(1);

    public TsfServer(int port) {
        super(port);
    }

    public static void main(String[] args) {
        TsfServer server = new TsfServer(args.length > 0 ? Integer.parseInt(args[0]) : 8500);
        for (int i = 1; i < args.length; i++) {
            String[] g = args[i].split(",");
            server.addGroup(g[0], g[1], g[2], g[3]);
        }
        System.out.println("tsf stand-in on " + server.getAddress());
    }

    /**
     * A deployment group of an application in a namespace.
     */
    public void addGroup(String groupId, String namespaceId, String applicationId, String applicationName) {
        groups.add(new JSONObject(true).fluentPut("GroupId", groupId).fluentPut("GroupName", groupId)
                .fluentPut("NamespaceId", namespaceId).fluentPut("ApplicationId", applicationId).fluentPut("ApplicationName", applicationName));
    }

    /**
     * The value of a consul key, null when nothing was released there.
     */
    public String getKv(String key) {
        Map<String, JSONObject> configsAtKey = released.get(key);
        if (configsAtKey == null) {
            return null;
        }
        synchronized (configsAtKey) {
            return configsAtKey.values().stream().map(c -> c.getString("ConfigValue")).collect(Collectors.joining("\n---\n"));
        }
    }

    @Override
    protected Reply handle(Request request) {
        if ("GET".equals(request.getMethod()) && request.getPath().startsWith("/v1/kv/")) {
            return kv(request.getPath().substring("/v1/kv/".length()));
        }
        String action = request.header("X-TC-Action");
        if (!"POST".equals(request.getMethod()) || action == null) {
            return Reply.text(404, "no such api");
        }
        JSONObject p = JSON.parseObject(request.getBody());
        Object result;
        switch (action) {
            case "CreatePublicConfig":
            case "CreateConfig":
                if (find(p.getString("ConfigName"), p.getString("ConfigVersion"), p.getString("ApplicationId")).size() > 0) {
                    return error("InvalidParameterValue.ConfigExists", "config version exists");
                }
                configs.add(0, new JSONObject(true).fluentPut("ConfigId", "dcfg-" + ids.incrementAndGet())
                        .fluentPut("ConfigName", p.getString("ConfigName")).fluentPut("ConfigVersion", p.getString("ConfigVersion"))
                        .fluentPut("ConfigVersionDesc", p.getString("ConfigVersionDesc")).fluentPut("ConfigValue", p.getString("ConfigValue"))
                        .fluentPut("ConfigType", p.getString("ConfigType")).fluentPut("ApplicationId", p.getString("ApplicationId"))
                        .fluentPut("CreationTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                result = Boolean.TRUE;
                break;
            case "DescribePublicConfigs":
            case "DescribeConfigs":
                List<JSONObject> found = find(p.getString("ConfigName"), p.getString("ConfigVersion"),
                        "DescribeConfigs".equals(action) ? p.getString("ApplicationId") : null);
                result = page(found);
                break;
            case "ReleasePublicConfig":
            case "ReleaseConfig":
                JSONObject config = configs.stream().filter(c -> c.getString("ConfigId").equals(p.getString("ConfigId"))).findFirst().orElse(null);
                String key = key(action, p);
                if (config == null || key == null) {
                    return error("ResourceNotFound", "no config " + p.getString("ConfigId") + " or group " + p.getString("GroupId"));
                }
                Map<String, JSONObject> configsAtKey = released.computeIfAbsent(key, k -> new LinkedHashMap<>());
                synchronized (configsAtKey) {
                    configsAtKey.remove(config.getString("ConfigName"));
                    configsAtKey.put(config.getString("ConfigName"), config);
                }
                index.incrementAndGet();
                result = Boolean.TRUE;
                break;
            case "DescribeSimpleGroups":
                String word = p.getString("SearchWord");
                result = page(groups.stream()
                        .filter(g -> p.getString("NamespaceId") == null || p.getString("NamespaceId").equals(g.getString("NamespaceId")))
                        .filter(g -> word == null || g.getString("GroupName").contains(word) || g.getString("ApplicationName").contains(word))
                        .collect(Collectors.toList()));
                break;
            default:
                return error("InvalidAction", "no such action: " + action);
        }
        return Reply.json(200, new JSONObject().fluentPut("Response",
                new JSONObject(true).fluentPut("Result", result).fluentPut("RequestId", UUID.randomUUID().toString())).toJSONString());
    }

    /**
     * ReleasePublicConfig: the namespace's key; ReleaseConfig: the group's key (null for an unknown group).
     */
    private String key(String action, JSONObject p) {
        if ("ReleasePublicConfig".equals(action)) {
            return p.getString("NamespaceId") == null ? null : "config/application/" + p.getString("NamespaceId") + "/data";
        }
        return groups.stream().filter(g -> g.getString("GroupId").equals(p.getString("GroupId"))).findFirst()
                .map(g -> "config/application/" + g.getString("ApplicationId") + "/" + g.getString("GroupId") + "/data").orElse(null);
    }

    /**
     * Versions of a config, newest first: public ones when applicationId is null.
     */
    private List<JSONObject> find(String name, String version, String applicationId) {
        return configs.stream().filter(c -> Objects.equals(applicationId, c.getString("ApplicationId")))
                .filter(c -> name == null || name.equals(c.getString("ConfigName")))
                .filter(c -> version == null || version.equals(c.getString("ConfigVersion")))
                .collect(Collectors.toList());
    }

    private Reply kv(String prefix) {
        JSONArray values = new JSONArray();
        for (String key : new ArrayList<>(released.keySet())) {
            if (key.startsWith(prefix)) {
                values.add(new JSONObject(true).fluentPut("Key", key).fluentPut("CreateIndex", index.get()).fluentPut("ModifyIndex", index.get())
                        .fluentPut("LockIndex", 0).fluentPut("Flags", 0)
                        .fluentPut("Value", Base64.getEncoder().encodeToString(getKv(key).getBytes(StandardCharsets.UTF_8))));
            }
        }
        Reply reply = values.isEmpty() ? Reply.text(404, "") : Reply.json(200, values.toJSONString());
        return reply.header("X-Consul-Index", String.valueOf(index.get()));
    }

    private static JSONObject page(List<JSONObject> content) {
        return new JSONObject(true).fluentPut("TotalCount", content.size()).fluentPut("Content", content);
    }

    private static Reply error(String code, String message) {
        return Reply.json(200, new JSONObject().fluentPut("Response", new JSONObject(true)
                .fluentPut("Error", new JSONObject(true).fluentPut("Code", code).fluentPut("Message", message))
                .fluentPut("RequestId", UUID.randomUUID().toString())).toJSONString());
    }
}
