package com.zalmevel.stubs.apollo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.stubs.StandInServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

/**
 * Stand-in for the Apollo portal's open API (/openapi/v1, the calls apollo-openapi 1.9.2 makes for the
 * config-center client): create an app namespace, read a namespace with its items, read/create-or-update an
 * item, release a namespace. Each call must carry the token it was started with (header Authorization). An
 * app namespace exists in every env and cluster of its app once created; items are kept per env, app,
 * cluster and namespace, and a release hands the released items to the release listener (Apollo's config
 * service, which serves them to apollo-client; the tests use apollo-mockserver's EmbeddedApollo for it).
 * Manual run: {@code java -cp <classpath> com.zalmevel.stubs.apollo.ApolloPortalServer [port [token]]}.
 */
public class ApolloPortalServer extends StandInServer {

    private final String token;

    /** appId -> namespace -> its app namespace (name, appId, format, isPublic, comment) */
    private final Map<String, Map<String, JSONObject>> appNamespaces = new ConcurrentHashMap<>();

    /** env/appId/cluster/namespace -> items */
    private final Map<String, Map<String, String>> items = new ConcurrentHashMap<>();

    private final AtomicLong releaseIds = new AtomicLong();

    private volatile BiConsumer<String, Map<String, String>> releaseListener = (namespace, configurations) -> { };

    public ApolloPortalServer(int port, String token) {
        super(port);
        this.token = token;
    }

    public static void main(String[] args) {
        ApolloPortalServer server = new ApolloPortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8070, args.length > 1 ? args[1] : "token");
        System.out.println("apollo portal stand-in on " + server.getAddress() + ", token " + server.token);
    }

    /**
     * Called with (namespace, released items) on each release.
     */
    public void onRelease(BiConsumer<String, Map<String, String>> listener) {
        this.releaseListener = listener;
    }

    @Override
    protected Reply handle(Request request) {
        if (!token.equals(request.header("Authorization"))) {
            return Reply.text(401, "Unauthorized");
        }
        List<String> s = request.segments();
        if (s.size() < 2 || !"openapi".equals(s.get(0)) || !"v1".equals(s.get(1))) {
            return Reply.text(404, "no such api");
        }
        s = s.subList(2, s.size());
        // apps/{appId}/appnamespaces
        if (s.size() == 3 && "apps".equals(s.get(0)) && "appnamespaces".equals(s.get(2)) && "POST".equals(request.getMethod())) {
            JSONObject appNamespace = JSON.parseObject(request.getBody());
            Map<String, JSONObject> namespaces = appNamespaces.computeIfAbsent(s.get(1), k -> new ConcurrentHashMap<>());
            if (namespaces.putIfAbsent(appNamespace.getString("name"), appNamespace) != null) {
                return Reply.text(400, "AppNamespace already exists: " + appNamespace.getString("name"));
            }
            return Reply.json(200, appNamespace.toJSONString());
        }
        // envs/{env}/apps/{appId}/clusters/{cluster}/namespaces/{namespace}[/items/{key} | /releases]
        if (s.size() < 8 || !"envs".equals(s.get(0)) || !"apps".equals(s.get(2)) || !"clusters".equals(s.get(4)) || !"namespaces".equals(s.get(6))) {
            return Reply.text(404, "no such api");
        }
        String appId = s.get(3);
        String cluster = s.get(5);
        String namespace = s.get(7);
        JSONObject appNamespace = appNamespaces.getOrDefault(appId, new ConcurrentHashMap<>()).get(namespace);
        if (appNamespace == null) {
            return Reply.text(404, "namespace not found: " + appId + "/" + namespace);
        }
        Map<String, String> nsItems = items.computeIfAbsent(String.join("/", s.subList(0, 8)), k -> new LinkedHashMap<>());
        synchronized (nsItems) {
            if (s.size() == 8 && "GET".equals(request.getMethod())) {
                List<JSONObject> list = new ArrayList<>();
                nsItems.forEach((k, v) -> list.add(item(k, v)));
                return Reply.json(200, new JSONObject(true).fluentPut("appId", appId).fluentPut("clusterName", cluster)
                        .fluentPut("namespaceName", namespace).fluentPut("format", appNamespace.getString("format"))
                        .fluentPut("isPublic", appNamespace.getBooleanValue("isPublic")).fluentPut("items", list).toJSONString());
            }
            if (s.size() == 10 && "items".equals(s.get(8))) {
                String key = s.get(9);
                if ("GET".equals(request.getMethod())) {
                    return nsItems.containsKey(key) ? Reply.json(200, item(key, nsItems.get(key)).toJSONString()) : Reply.text(404, "item not found: " + key);
                }
                if ("PUT".equals(request.getMethod())) {
                    if (!nsItems.containsKey(key) && !"true".equals(request.getParams().get("createIfNotExists"))) {
                        return Reply.text(404, "item not found: " + key);
                    }
                    nsItems.put(key, JSON.parseObject(request.getBody()).getString("value"));
                    return Reply.json(200, "");
                }
            }
            if (s.size() == 9 && "releases".equals(s.get(8)) && "POST".equals(request.getMethod())) {
                Map<String, String> configurations = new LinkedHashMap<>(nsItems);
                releaseListener.accept(namespace, configurations);
                return Reply.json(200, new JSONObject(true).fluentPut("id", releaseIds.incrementAndGet()).fluentPut("appId", appId)
                        .fluentPut("clusterName", cluster).fluentPut("namespaceName", namespace)
                        .fluentPut("name", JSON.parseObject(request.getBody()).getString("releaseTitle"))
                        .fluentPut("configurations", configurations).toJSONString());
            }
        }
        return Reply.text(404, "no such api");
    }

    private static JSONObject item(String key, String value) {
        return new JSONObject(true).fluentPut("key", key).fluentPut("value", value);
    }
}
