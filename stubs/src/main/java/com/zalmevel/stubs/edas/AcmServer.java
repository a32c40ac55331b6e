package com.zalmevel.stubs.edas;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.stubs.StandInServer;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.DigestUtils;

/**
 * Stand-in for Alibaba Cloud ACM (the EDAS config center) OpenAPI as aliyun-java-sdk-core calls it: ROA
 * requests on /diamond-ops/pop/configuration with query parameters DataId, Group, NamespaceId (and Content,
 * Type to write): GET describes a configuration (404 ConfigurationNotExists when missing), POST creates one,
 * PUT updates an existing one. Answers {"Code":"OK",…,"Configuration":{…}} like the service; contents are
 * kept in memory. The signature is not checked.
 * Manual run: {@code java -cp <classpath> com.zalmevel.stubs.edas.AcmServer [port]}.
 */
public class AcmServer extends StandInServer {

    private static final String PATH = "/diamond-ops/pop/configuration";

    private final Map<String, JSONObject> configurations = new ConcurrentHashMap<>();

    public AcmServer(int port) {
        super(port);
    }

    public static void main(String[] args) {
        System.out.println("acm stand-in on " + new AcmServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getAddress());
    }

    /**
     * The stored content of a dataId, null when there is none.
     */
    public String getContent(String namespaceId, String group, String dataId) {
        JSONObject configuration = configurations.get(key(namespaceId, group, dataId));
        return configuration == null ? null : configuration.getString("Content");
    }

    @Override
    protected Reply handle(Request request) {
        if (!PATH.equals(request.getPath())) {
            return error(404, "InvalidApi.NotFound", request.getPath());
        }
        Map<String, String> p = request.getParams();
        String key = key(p.get("NamespaceId"), p.get("Group"), p.get("DataId"));
        JSONObject existing = configurations.get(key);
        switch (request.getMethod()) {
            case "GET":
                return existing == null ? error(404, "ConfigurationNotExists", key) : Reply.json(200, ok().fluentPut("Configuration", existing).toJSONString());
            case "PUT":
                if (existing == null) {
                    return error(404, "ConfigurationNotExists", key);
                }
                // fall through: PUT replaces like POST
            case "POST":
                if (p.get("Content") == null) {
                    return error(400, "InvalidParameter.Content", "Content is required");
                }
                JSONObject configuration = new JSONObject(true).fluentPut("DataId", p.get("DataId")).fluentPut("Group", p.get("Group"))
                        .fluentPut("Content", p.get("Content")).fluentPut("Type", p.get("Type"))
                        .fluentPut("Md5", DigestUtils.md5DigestAsHex(p.get("Content").getBytes(StandardCharsets.UTF_8)));
                configurations.put(key, configuration);
                return Reply.json(200, ok().toJSONString());
            default:
                return error(405, "InvalidMethod", request.getMethod());
        }
    }

    private static JSONObject ok() {
        return new JSONObject(true).fluentPut("Code", "OK").fluentPut("Message", "").fluentPut("RequestId", UUID.randomUUID().toString());
    }

    private static Reply error(int status, String code, String message) {
        return Reply.json(status, new JSONObject(true).fluentPut("Code", code).fluentPut("Message", message)
                .fluentPut("RequestId", UUID.randomUUID().toString()).toJSONString());
    }

    private static String key(String namespaceId, String group, String dataId) {
        return (namespaceId == null ? "" : namespaceId) + "+" + group + "+" + dataId;
    }
}
