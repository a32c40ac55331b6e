/*
 * Starts the program once, with route, rate-limit, error-code, auto-offline and metadata dataIds
 * written to the local config center beforehand. Two test controllers are added, along with
 * recording mocks of the REST clients marked primary. Tests call the route API, the MQ route, the
 * metadata and offline clients, the limits through HTTP and Dubbo, the limit controller and the
 * memory monitor. The context and REST template are static and shared. Tests that rewrite a
 * dataId, a limit count or a static flag restore it in finally. Rule changes take effect only
 * after the matching client reloads the freshly read config.
 */
package com.zalmevel.framework.servicegovernance;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.application.FrameworkApplication;
import com.zalmevel.application.LocalConfigCenter;
import com.zalmevel.application.dubbo.EchoService;
import com.zalmevel.common.base.errorcode.filter.ErrRpcGlobalProviderFilter;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient.MetadataDubbo;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboRpcRelationClient;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.limit.LimitCurrentDubboFilter;
import com.zalmevel.framework.limit.LimitCurrentService;
import com.zalmevel.framework.limit.MemBean;
import com.zalmevel.framework.limit.MemMonitor;
import com.zalmevel.framework.limit.WeaverLimitFilterConfig;
import com.zalmevel.framework.remote.client.rest.RestClient;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.servicegovernance.filter.ServiceRouteThreadLocal;
import com.zalmevel.framework.servicegovernance.route.ServiceRouteAPI;
import com.zalmevel.framework.servicegovernance.route.ServiceRouteClient;
import com.zalmevel.framework.servicegovernance.route.mq.IMqServiceRoute;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.DefaultUriBuilderFactory;

/**
 * Service governance jobs (003 route, 004 Dubbo metadata, 005 rate limiting) in the started program.
 */
class GovernanceJobsTest {

    /**
     * The name the program's own metadata is filed under: the test expects it as the service name
     * and as a key in the metadata maps.
     */
    private static final String APP = "zalmevel-framework";
    private static final String ECHO = EchoService.class.getName();
    private static final String ROUTE = "weaver-common-serviceroute.properties";
    /**
     * SIMPLE holds the provider lists without refs, one key per app; FULL holds this app's entries
     * with refs.
     */
    private static final String SIMPLE = "weaver-metadata-dubbo-provider-simple.properties";
    private static final String FULL = "weaver-metadata-dubbo-provider-full.properties";
    /**
     * Another app's provider with the same interface, group and version as this program's, so its
     * md5 from the shared service key also finds this program's entry in the current metadata map.
     */
    private static final MetadataDubbo OTHER = MetadataDubbo.builder().serviceName("other-app").interfaceName(ECHO)
            .group("example").version("1.0.0").build();
    private static ConfigurableApplicationContext context;
    private static TestRestTemplate rest;

    /** test-only routes: one shows the route dims of the request, the others are limited or white-listed */
    @RestController
    static class TestRoutes {
        /**
         * Returns what the HTTP filter put into the thread-local for this request, so the test can
         * read the route dims as JSON.
         */
        @GetMapping("/test/route")
        Map<String, Object> route() {
            Map<String, Object> dims = new HashMap<>();
            dims.put("path", ServiceRouteThreadLocal.getPath());
            dims.put("clientIp", ServiceRouteThreadLocal.getClientIp());
            dims.put("headers", ServiceRouteThreadLocal.getRouteHeaders());
            return dims;
        }

        /**
         * One handler for three paths: /test/token and /test/qps have limits, and /test/white is
         * white-listed though it also has a QPS limit of 1.
         */
        @GetMapping({"/test/qps", "/test/token", "/test/white"})
        String ok() {
            return "ok";
        }
    }

    /**
     * RestClient and RestRpcClient come from 006's REST client registration; the test puts recording mocks
     * before them (@Primary)
     */
    static class RemoteClients {
        @Bean
        @Primary
        RestClient restClient() {
            // Unstubbed, the mock returns defaults, so outgoing calls only leave a record for
            // verify.
            return Mockito.mock(RestClient.class);
        }

        @Bean
        @Primary
        RestRpcClient restRpcClient() {
            // The limit filter reports its failure response through this mock, and the HTTP test
            // verifies the call.
            return Mockito.mock(RestRpcClient.class);
        }
    }

    @BeforeAll
    static void start() {
        // The local IP is the consumer address the MQ route compares sender IPs with.
        LocalConfigCenter.enable("weaver.local.ip=10.7.0.5");
        LocalConfigCenter.write(ROUTE,
                "weaver.common.serviceroute.enable=true",
                "weaver.common.serviceroute.httpEnable=true",
                "weaver.common.serviceroute.mqEnable=true",
                "weaver.common.serviceroute.normal.inclusionRules=10.0.0.*:*",
                "weaver.common.serviceroute.normal.exclusionRules=10.0.0.2:*",
                "weaver.common.serviceroute.gray.rules[clientIp>192.168.*]=10.0.1.1",
                "weaver.common.serviceroute.gray.rules[x-gray-tag>blue]=10.0.1.2:81",
                "weaver.common.serviceroute.gray.httpHeaders[x-gray]=x-gray-tag",
                "weaver.common.serviceroute.mqGray.rules[senderIp>10.9.*]=10.7.*");
        // Token limits on /test/token and the echo method let two requests through and reject the
        // third. /test/qps allows 2 a second and /test/white 1, but the white list exempts the
        // latter. Alerts go to ops1.
        LocalConfigCenter.write("weaver-limit.properties",
                "weaver.limitCurrentForce.enable=true",
                "weaver.limitCurrent.dubbo.enable=true",
                "weaver.limitCurrent.qps.enable=true",
                "weaver.limitCurrent.qps.apiQps=/test/qps:2,/test/white:1",
                "weaver.limitCurrent.whiteList=/test/white",
                "weaver.limitCurrent.token.enable=true",
                "weaver.limitCurrent.token.api=/test/token:60-2," + ECHO + "#echo1:60-2",
                "weaver.limitCurrent.recUserStr=ops1",
                "weaver.limitCurrent.jvmMonitor.frequency=0");
        // 002's error-code filters act on the Dubbo calls (ErrRpcGlobalProviderFilter sees the limit's rejection)
        LocalConfigCenter.write("weaver-monitor-platform.properties", "weaver.errorcode.open=true", "weaver.errorcode.open.rpc=true");
        // Relation billing→com.x.Bill 1.0 is in the offline list. Relation orders→com.x.Order
        // group g1 is not, and stock has no relation.
        LocalConfigCenter.write("weaver-auto-offline.properties",
                "interface.relations=[{\"s\":\"billing\",\"i\":\"com.x.Bill\",\"v\":\"1.0\",\"g\":\"\"},"
                        + "{\"s\":\"orders\",\"i\":\"com.x.Order\",\"v\":\"\",\"g\":\"g1\"}]",
                "auto.offline.enabled=true",
                "offline.services=billing,stock");
        // another app's providers are in the simple dataId already; this app's are pushed at start
        OTHER.setMd5(MetadataDubboClient.getMd5OfServiceKey(OTHER.getServiceKey()));
        // The other app's entries are stored as a JSON array under the key "other-app", before the
        // program starts and pushes its own.
        LocalConfigCenter.write(SIMPLE, "other-app=" + JSON.toJSONString(Arrays.asList(OTHER.toRequireMap())));

        // TestRoutes adds the controller; RemoteClients puts the mocks before the program's own
        // REST clients.
        context = new SpringApplicationBuilder(FrameworkApplication.class, TestRoutes.class, RemoteClients.class)
                .run("--server.port=0");
        rest = new TestRestTemplate();
        // A root uri lets the tests use paths only, on the port the server took.
        rest.setUriTemplateHandler(new DefaultUriBuilderFactory("http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port")));
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    // ---- 003 service route

    @Test
    void routeChoosesAddressesInstancesAndInvokersByNormalAndGrayRules() {
        // One address per case: included, excluded, each gray target, and loopback.
        List<String> ips = Arrays.asList("10.0.0.1:80", "10.0.0.2:80", "10.0.1.1:80", "10.0.1.2:81", "127.0.0.1:80");
        // normal: included 10.0.0.*, excluded 10.0.0.2, loopback always allowed
        assertThat(ServiceRouteAPI.route(null, ips)).containsExactly("10.0.0.1:80", "127.0.0.1:80");
        // gray by client ip (rule ip without port matches any port), by a header dim; no gray match falls back to normal
        assertThat(ServiceRouteAPI.route(dims("clientIp", "192.168.3.4"), ips)).containsExactly("10.0.1.1:80");
        assertThat(ServiceRouteAPI.route(dims("x-gray-tag", "blue"), ips)).containsExactly("10.0.1.2:81");
        assertThat(ServiceRouteAPI.route(dims("clientIp", "172.16.0.1"), ips)).containsExactly("10.0.0.1:80", "127.0.0.1:80");

        List<ServiceInstance> instances = Arrays.asList(new DefaultServiceInstance("a", "svc", "10.0.0.1", 80, false),
                new DefaultServiceInstance("b", "svc", "10.0.1.1", 80, false));
        assertThat(ServiceRouteAPI.routeInstance(dims("clientIp", "192.168.0.9"), instances)).extracting(ServiceInstance::getInstanceId)
                .containsExactly("b");

        List<Invoker<EchoService>> invokers = Arrays.asList(invoker("10.0.0.1"), invoker("10.0.0.2"));
        // Invokers route by the host of their url; with no dims the normal exclusion drops
        // 10.0.0.2.
        assertThat(ServiceRouteAPI.routeInvoker(null, invokers)).containsExactly(invokers.get(0));

        // a change of the dataId, handed to the rules as the config-center listener does (the local adapter pushes none)
        String original = LocalConfigCenter.read(ROUTE);
        try {
            LocalConfigCenter.write(ROUTE, "weaver.common.serviceroute.enable=true",
                    "weaver.common.serviceroute.normal.exclusionRules=10.0.0.1:*");
            ServiceRouteClient.init(ConfigCenterClient.getConfig(ROUTE));
            assertThat(ServiceRouteAPI.route(dims("clientIp", "192.168.3.4"), ips)).containsExactly("10.0.0.2:80", "10.0.1.1:80", "10.0.1.2:81", "127.0.0.1:80");
            LocalConfigCenter.write(ROUTE, "weaver.common.serviceroute.enable=false");
            ServiceRouteClient.init(ConfigCenterClient.getConfig(ROUTE));
            // With routing disabled, the input list comes back as the same instance, not a copy.
            assertThat(ServiceRouteAPI.route(null, ips)).isSameAs(ips);
        } finally {
            // The original text is written back and reloaded, so later tests see the start-up
            // rules.
            LocalConfigCenter.write(ROUTE, original);
            ServiceRouteClient.init(ConfigCenterClient.getConfig(ROUTE));
        }
    }

    @Test
    void httpFilterPutsPathClientIpAndConfiguredGrayHeadersIntoTheThreadLocal() {
        HttpHeaders headers = new HttpHeaders();
        // Only x-gray is configured as a gray header; it is stored under its dim name, x-gray-tag.
        headers.set("x-gray", "blue");
        // An _clientIp header becomes the client ip, overriding the loopback address the request
        // comes from.
        headers.set("_clientIp", "192.168.7.7");
        headers.set("x-other", "1");
        JSONObject dims = JSON.parseObject(rest.exchange("/test/route", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
        assertThat(dims.getString("path")).isEqualTo("/test/route");
        assertThat(dims.getString("clientIp")).isEqualTo("192.168.7.7");
        // x-other is not configured, so it is left out of the route headers.
        assertThat(dims.getJSONObject("headers")).containsOnlyKeys("x-gray-tag").containsEntry("x-gray-tag", "blue");
    }

    @Test
    void mqRouteConsumesBySenderGrayRuleElseBySameNetwork() {
        IMqServiceRoute mq = context.getBean(IMqServiceRoute.class);
        // The sender ip of an outgoing message is this consumer's configured local IP, 10.7.0.5.
        assertThat(mq.createDimMap()).containsEntry("senderIp", "10.7.0.5").containsKeys("clientIp", "path");
        // gray rule senderIp 10.9.* → consumers 10.7.*: this consumer (10.7.0.5) takes it
        assertThat(mq.route(dims("senderIp", "10.9.1.1"))).isTrue();
        // no gray rule: same first two segments as this consumer
        assertThat(mq.route(dims("senderIp", "10.7.200.1"))).isTrue();
        assertThat(mq.route(dims("senderIp", "10.8.0.1"))).isFalse();
    }

    // ---- 004 Dubbo provider metadata

    @Test
    void providerXmlIsParsedIntoMetadataAndRpcServiceSystemProperties() {
        // The start-up parsing sets one property per attribute, named
        // rpcservice.group/interface/version plus .ref or .scope.
        assertThat(System.getProperty("rpcservice.example/" + ECHO + "/1.0.0.ref")).isEqualTo("echoServiceImpl");
        assertThat(System.getProperty("rpcservice.example/" + ECHO + "/1.0.0.scope")).isEqualTo("remote");

        // Looked up by OTHER's md5, which equals this program's entry for the same interface,
        // group and version.
        MetadataDubbo echo = MetadataDubboClient.getCurrentMetadataDubboProviderMap().get(OTHER.getMd5());
        assertThat(echo.getServiceName()).isEqualTo(APP);
        assertThat(echo.getRef()).isEqualTo("echoServiceImpl");
        // the default entry (keyed by the app name) carries the provider defaults
        assertThat(MetadataDubboClient.getCurrentMetadataDubboProviderMap().get(APP).getParameters())
                .containsEntry("timeout", "10000").containsEntry("payload", "16777216");
    }

    @Test
    void providerMetadataIsPushedToTheConfigCenterAndOtherAppsProvidersAreTakenFromIt() throws Exception {
        // The pushed list under this app's key contains the echo entry and the defaults entry. The
        // simple form carries no refs; the full dataId keeps them.
        List<MetadataDubbo> pushed = JSON.parseArray(ConfigCenterClient.getConfig(SIMPLE).get(APP), MetadataDubbo.class);
        assertThat(pushed).extracting(MetadataDubbo::getMd5).contains(OTHER.getMd5(), APP);
        assertThat(pushed).extracting(MetadataDubbo::getRef).containsOnlyNulls();
        assertThat(ConfigCenterClient.getConfig(FULL).get(APP)).contains("\"ref\":\"echoServiceImpl\"");
        // The full metadata is also written under the user's home, in weaver/config/<app>/.
        assertThat(Paths.get(System.getProperty("user.home"), "weaver", "config", APP, FULL)).exists();

        // The simple map holds both the program's pushed list and the other app's preloaded one.
        assertThat(MetadataDubboClient.getSimpleMetadataDubboProviderMap()).containsKeys(APP, "other-app");
    }

    @Test
    void offlineServicesComeFromTheAutoOfflineDataId() {
        // Bill 1.0 resolves to service billing, which is in the offline list. Order in g1 resolves
        // to orders, which is not. An unknown interface has no relation.
        assertThat(MetadataDubboRpcRelationClient.isOfflineService("com.x.Bill", "1.0", null)).isTrue();
        assertThat(MetadataDubboRpcRelationClient.isOfflineService("com.x.Order", null, "g1")).isFalse();
        assertThat(MetadataDubboRpcRelationClient.isOfflineService("com.x.Unknown", "1.0", null)).isFalse();

        // a change without relations or an offline list reloads, and nothing is offline any more
        String original = LocalConfigCenter.read("weaver-auto-offline.properties");
        try {
            // a relation taken out of the change is gone after the reload
            LocalConfigCenter.write("weaver-auto-offline.properties", "auto.offline.enabled=true", "offline.services=billing,orders",
                    "interface.relations=[{\"s\":\"orders\",\"i\":\"com.x.Order\",\"v\":\"\",\"g\":\"g1\"}]");
            // Passing true reloads the relations from the rewritten dataId.
            MetadataDubboRpcRelationClient.initRpcRelationMap(true);
            assertThat(MetadataDubboRpcRelationClient.isOfflineService("com.x.Bill", "1.0", null)).isFalse();
            assertThat(MetadataDubboRpcRelationClient.isOfflineService("com.x.Order", null, "g1")).isTrue();

            LocalConfigCenter.write("weaver-auto-offline.properties", "auto.offline.enabled=true");
            MetadataDubboRpcRelationClient.initRpcRelationMap(true);
            // With neither relations nor an offline list, Bill is no longer offline.
            assertThat(MetadataDubboRpcRelationClient.isOfflineService("com.x.Bill", "1.0", null)).isFalse();
        } finally {
            LocalConfigCenter.write("weaver-auto-offline.properties", original);
            // The original dataId is written back and reloaded, so later calls see the start-up
            // relations.
            MetadataDubboRpcRelationClient.initRpcRelationMap(true);
        }
    }

    // ---- 005 rate limiting

    @Test
    void httpRequestsOverTheTokenOrQpsLimitGetTheLimitResponseWhiteListNever() {
        // The bean is the primary mock, so the limit filter's failure report lands there.
        RestRpcClient restRpcClient = context.getBean(RestRpcClient.class);
        assertThat(rest.getForEntity("/test/token", String.class).getBody()).isEqualTo("ok");
        assertThat(rest.getForEntity("/test/token", String.class).getBody()).isEqualTo("ok");
        ResponseEntity<String> limited = rest.getForEntity("/test/token", String.class);
        // The third request gets the weaverLimit header, and the mock receives status 503 with a
        // JSON body flagged isLimit whose message names the token limit.
        assertThat(limited.getHeaders().getFirst("weaverLimit")).isEqualTo("weaver_performance");
        verify(restRpcClient).checkRestRpcFailResponse(any(), any(), eq(503), argThat(body -> JSON.parseObject(body).getBooleanValue("isLimit")
                && JSON.parseObject(body).getString("message").contains("weaver_token_Limit_performance")));

        // 2 per second: two pass, a quick third is over
        assertThat(rest.getForEntity("/test/qps", String.class).getBody()).isEqualTo("ok");
        assertThat(rest.getForEntity("/test/qps", String.class).getBody()).isEqualTo("ok");
        // A third request right after two others falls in the same second, so the QPS limit of 2
        // rejects it.
        assertThat(rest.getForEntity("/test/qps", String.class).getHeaders().getFirst("weaverLimit")).isEqualTo("weaver_performance");

        // white-listed, although three requests a second are over its QPS limit (1)
        for (int i = 0; i < 3; i++) {
            // Three requests in one second exceed its QPS limit of 1, but the white list lets each
            // through.
            assertThat(rest.getForEntity("/test/white", String.class).getBody()).isEqualTo("ok");
        }
    }

    @Test
    void slowRequestCheckWithAConnectionThresholdButNoPoolLetsTheRequestThrough() {
        WeaverLimitFilterConfig config = context.getBean(WeaverLimitFilterConfig.class);
        LimitCurrentService service = context.getBean(LimitCurrentService.class);
        // The counts are saved first and restored in finally, since the config bean is shared with
        // other tests.
        int httpCount = config.getHttpCount();
        int connCount = config.getConnCount();
        // one request on the path is in flight already, over a count of 0; the program has no pooled data source
        config.setHttpCount(0);
        config.setConnCount(1);
        // One request on the path is recorded as in flight before the real one is sent; it is
        // removed again in finally.
        service.putRequestCount("/test/route");
        try {
            // The slow-request check is crossed, yet without a pooled data source the request
            // still gets 200.
            assertThat(rest.getForEntity("/test/route", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        } finally {
            service.removeRequestCount("/test/route");
            config.setHttpCount(httpCount);
            config.setConnCount(connCount);
        }
    }

    @Test
    void dubboCallsOverTheTokenLimitAreRejectedAndTheAlertIsPosted() throws IOException {
        EchoService echoService = context.getBean(EchoService.class);
        assertThat(echoService.echo("a")).isEqualTo("a");
        // These two calls use up the echo method's token allowance, so the next call is over the
        // limit.
        assertThat(echoService.echo("b")).isEqualTo("b");
        StringWriter log = new StringWriter();
        WriterAppender appender = WriterAppender.newBuilder().setName("errRpc").setTarget(log).build();
        appender.start();
        Logger logger = (Logger) LogManager.getLogger(ErrRpcGlobalProviderFilter.class);
        logger.addAppender(appender);
        try {
            // The third call is rejected with an RpcException naming the Dubbo token limit.
            assertThatThrownBy(() -> echoService.echo("c")).isInstanceOf(RpcException.class)
                    .hasMessageContaining("weaver_dubbo_token_Limit_performance");
        } finally {
            logger.removeAppender(appender);
        }
        // the rejection passed through 002's provider filter (open.rpc on): it built the error code, logged it, rethrew
        assertThat(log.toString()).contains("localErr: SYSTEM_ERROR|000000001|", LimitCurrentDubboFilter.class.getName() + "|",
                "weaver_dubbo_token_Limit_performance");

        // the notice goes to log4j2's sys.limit.log file (log.path)
        assertThat(new String(Files.readAllBytes(Paths.get(System.getProperty("log.path"), "sys.limit.log")), StandardCharsets.UTF_8))
                .contains("Dubbo token 限流开始");
        // verify waits up to five seconds for the alert post to reach the mock, which it might not
        // do before the call returns. The post carries ops1 and the limited method's name.
        verify(context.getBean(RestClient.class), timeout(5000)).postForObject(eq("/sapi/architecture/mc/sendWarningMessage"),
                argThat((JSONObject p) -> "ops1".equals(p.getString("recUserStr")) && p.getString("name").contains(ECHO + "#echo1")),
                eq(String.class));
    }

    @Test
    void limitControllerShowsAndClearsCounters() {
        // The current-limit view has http and dubbo sections, the detail view three sections, and
        // clearAll answers "success".
        JSONObject current = JSON.parseObject(rest.getForObject("/papi/limit/getCurrentLimit", String.class));
        assertThat(current).containsKeys("http", "dubbo");
        JSONObject detail = JSON.parseObject(rest.getForObject("/papi/limit/getCurrentLimitDetail", String.class));
        assertThat(detail).containsKeys("limitDetail", "individualLimitDetail", "dubboLimitDetail");
        assertThat(rest.getForObject("/papi/limit/clearAll", String.class)).isEqualTo("success");
    }

    @Test
    void memMonitorWarnsOnlyWhenOldGenIsOverItsPercentAndFullGcsKeepComing() throws Exception {
        MemMonitor monitor = new MemMonitor();
        MemBean figures = new MemBean();
        Field mb = MemMonitor.class.getDeclaredField("mb");
        mb.setAccessible(true);
        // The monitor's private figures are replaced by reflection, so writeMonitorInfo works on
        // values the test controls.
        mb.set(monitor, figures);
        // With 1000 committed, the used value reads directly as a percent: 300 is 30% and 950 is
        // 95%.
        figures.setTCommitted(1000);
        try {
            // old gen at 30% (under the 90% default): no warning however many full GCs
            figures.setTUsed(300);
            // The full GC count rises each round, but 30% is under the threshold, so the flag
            // stays false.
            for (int fgc = 1; fgc <= 3; fgc++) {
                figures.setFGC(fgc);
                monitor.writeMonitorInfo(figures);
            }
            assertThat(MemMonitor.gcMemWarnFlag).isFalse();
            // 95%, and the full GC count grew twice in a row
            figures.setTUsed(950);
            // At 95%, the full GC count keeps rising from 4 to 6, and the flag turns true.
            for (int fgc = 4; fgc <= 6; fgc++) {
                figures.setFGC(fgc);
                monitor.writeMonitorInfo(figures);
            }
            assertThat(MemMonitor.gcMemWarnFlag).isTrue();
        } finally {
            // The flag is static, so it is reset for anything that runs after this test.
            MemMonitor.gcMemWarnFlag = false;
        }
    }

    /**
     * A mutable single-entry dim map, one key per test case.
     */
    private static Map<String, String> dims(String key, String value) {
        Map<String, String> dims = new HashMap<>();
        dims.put(key, value);
        return dims;
    }

    @SuppressWarnings("unchecked")
    private static Invoker<EchoService> invoker(String host) {
        Invoker<EchoService> invoker = Mockito.mock(Invoker.class);
        // Only getUrl is stubbed: the route takes the host from the url, here on port 20880.
        Mockito.when(invoker.getUrl()).thenReturn(URL.valueOf("dubbo://" + host + ":20880/" + ECHO));
        return invoker;
    }
}
