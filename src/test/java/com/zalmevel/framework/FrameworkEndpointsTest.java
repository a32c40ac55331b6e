/*
 * Starts the application with the Probes controller and HTTP parameter logging on, then drives it
 * over HTTP and Dubbo. It checks four areas. The first is the diagnostic pages below PREFIX. The
 * second is the trace ids and the lines written to log files in the directory named by the
 * log.path system property. The third is the guard against reading request parameters off the
 * request thread. The fourth is the map of in-flight requests that ServiceRequestAPI keeps.
 * waitFor polls wherever a log line or a map removal may land after the response, and Probes lets
 * tests observe these effects from inside a request.
 */
package com.zalmevel.framework;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalmevel.application.FrameworkApplication;
import com.zalmevel.application.dubbo.EchoService;
import com.zalmevel.framework.context.WeaverCommonContext;
import com.zalmevel.framework.filter.AsyncRequestEvent;
import com.zalmevel.framework.filter.AsyncRequestSupportWrapper;
import com.zalmevel.framework.shutdown.ServiceRequestAPI;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcInvocation;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.context.ApplicationListener;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 008's framework routes and 015's HTTP/Dubbo logging, the async request guard and the
 * service-request tracking, in the started program.
 */
@DirtiesContext
@SpringBootTest(classes = {FrameworkApplication.class, FrameworkEndpointsTest.Probes.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "weaver.architecture.performance.http.param.flag=true")
class FrameworkEndpointsTest {

    static final String PREFIX = "/sapi/framework";

    // Title expected for the provider-metadata section on the monitor pages.
    static final String MONITOR = "MetadataDubboProviderApplicationContextInitializer(rpcservice-system.properties)";

    // Line expected for the echo service's provider entry, naming the bean echoServiceImpl.
    static final String REF = "rpcservice.example/" + EchoService.class.getName() + "/1.0.0.ref=echoServiceImpl";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private EchoService echoService;

    // The same Probes bean that serves the probe routes, so its asyncEvents list holds the events
    // this context published.
    @Autowired
    private Probes probes;

    @Test
    void routesAnswerInJsonAndWebForm() {
        String vmName = ManagementFactory.getRuntimeMXBean().getVmName();
        // Each pair is a path below PREFIX and a fragment its body must contain. The json and web
        // forms of a page are checked side by side, the web ones mostly for their table-cell
        // markup. vmName is read from this JVM, which is the one serving the pages.
        String[][] routes = {
                {"/jar/json", "jar list"}, {"/jar/web", "<th align=\"left\">jar list</th>"},
                {"/stats/jar/json", "StatsJar"}, {"/stats/jar/web", "StatsJar"},
                {"/stats/classes/json", "StatsClasses"}, {"/stats/classes/web", "StatsClasses"},
                {"/stats/env/json", "spring.application.name=zalmevel-framework"},
                {"/stats/env/web", "<td>spring.application.name=zalmevel-framework</td>"},
                {"/stats/jvm/json", "jvm:vmName=" + vmName}, {"/stats/jvm/web", "<td>jvm:vmName=" + vmName + "</td>"},
                {"/stats/fastjsonconfig/web", "(1/"},
                // 004's provider metadata is an IMonitoryService bean named ___rpcservicesystem___
                {"/monitor/json", MONITOR}, {"/monitor/rpcservicesystem/json", MONITOR + "\",\"body\":[\"" + REF},
                {"/monitor/web", "<th align=\"left\">" + MONITOR + "</th></tr><tr><td>" + REF + "</td>"},
                {"/monitor/rpcservicesystem/web", MONITOR},
                {"/spring/bean/json", "echoServiceImpl="}, {"/spring/bean/web", "echoServiceImpl="},
                {"/spring/requestmapping/json", "/sapi/framework/stats/env/json"},
                {"/spring/requestmapping/web", "/sapi/framework/stats/env/json"},
                {"/spring/onceperrequestfilter/json", "com.zalmevel.framework.log.filter.HttpLogFilter="},
                {"/spring/onceperrequestfilter/web", "com.zalmevel.framework.log.filter.HttpLogFilter="},
                {"/spring/bean/web/com.zalmevel.framework.log.properties.DubboExtProperties", "dubboExtProperties("},
                {"/stats/dubbo/filter", "DubboExtLogFilter"},
                {"/stats/dubbo/provider", "<td>" + REF + "</td>"},
                {"/stats/field/static/com.zalmevel.framework.shutdown.ServiceRequestAPI/exclude", "exclude : /sapi/framework/**"},
                {"/stats/field/bean/dubboExtProperties?toJson=true", "{\"enabled\":true,\"log\":false}"},
                {"/stats/field/bean/dubboExtProperties/enabled", "default.enabled : true"},
                {"/stats/field/static/com.zalmevel.framework.FrameworkEndpointsTest$Probes/SIZES", "SIZES[1] : 2"},
        };
        // Every route must answer 200 and contain its fragment; as() labels any failure with the
        // path.
        for (String[] route : routes) {
            ResponseEntity<String> response = rest.getForEntity(PREFIX + route[0], String.class);
            assertThat(response.getStatusCodeValue()).as(route[0]).isEqualTo(200);
            assertThat(response.getBody()).as(route[0]).contains(route[1]);
        }
        // the Dubbo filter page: provider table, then consumer table; ServiceRequestDubboFilter is consumer only
        String filters = rest.getForObject(PREFIX + "/stats/dubbo/filter", String.class);
        // Everything before this heading is the provider table. If the heading were missing,
        // indexOf would return -1 and substring would throw, which still fails the test.
        int consumerTable = filters.indexOf("Dubbo Consumer Filter");
        assertThat(filters.substring(0, consumerTable)).contains("DubboExtLogFilter").doesNotContain("ServiceRequestDubboFilter");
        assertThat(filters.substring(consumerTable)).contains("DubboExtLogFilter", "ServiceRequestDubboFilter");
    }

    @Test
    void jarPagesListTheJarsOfTheClassPath() {
        // as under spring-boot:run, the application class loader has no URL list here
        String jar = "app:" + SpringApplication.class.getProtectionDomain().getCodeSource().getLocation();
        // The expected entry is the location of the jar holding SpringApplication, with an app:
        // prefix, and all four pages must list it.
        for (String page : new String[]{"/jar/json", "/jar/web", "/stats/jar/json", "/stats/jar/web"}) {
            assertThat(rest.getForObject(PREFIX + page, String.class)).as(page).contains(jar);
        }
    }

    @Test
    void fileRoutesReadBelowTheProgramRootOnly() throws IOException {
        // the root is two levels above the class-path root (target/test-classes): the project directory
        String content = "probe " + System.nanoTime();
        // nanoTime makes the content new on each run, so a probe file left over from an earlier
        // run cannot satisfy the check.
        Files.write(Paths.get("target", "file-route-probe.txt"), content.getBytes(StandardCharsets.UTF_8));
        // dir is resolved against the program root, so target lists the file just written.
        assertThat(rest.getForObject(PREFIX + "/stats/file/list?dir=target", String.class)).contains("[file-route-probe.txt]");
        assertThat(rest.getForObject(PREFIX + "/stats/file/content?filePath=target/file-route-probe.txt", String.class))
                .contains("<td>" + content + "</td>");
        // ../pom.xml points outside the root, so the route is expected to answer not exists!
        // instead of returning the file.
        assertThat(rest.getForObject(PREFIX + "/stats/file/content?filePath=../pom.xml", String.class)).contains("not exists!");
        // without a config center: the .properties files of the class-path root, e.g. the start-up state file
        assertThat(rest.getForObject(PREFIX + "/stats/file/configfilelist", String.class)).contains("<td>weaver-app-stats.properties</td>");
        assertThat(rest.getForObject(PREFIX + "/stats/file/configfilecontent?filePath=weaver-app-stats.properties", String.class))
                .contains("weaver.framework.stats.app.state=6");
    }

    @Test
    void httpLogFilterSetsTraceIdAndLogsEachRequest() throws IOException {
        HttpHeaders headers = new HttpHeaders();
        // An incoming traceid header is expected back unchanged as the traceId response header. A
        // request without one gets a fresh 36-character id instead.
        headers.set("traceid", "trace-http-1");
        ResponseEntity<String> traced = rest.exchange(PREFIX + "/stats/jvm/json", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(traced.getHeaders().getFirst("traceId")).isEqualTo("trace-http-1");
        String newId = rest.getForEntity(PREFIX + "/stats/jvm/json", String.class).getHeaders().getFirst("traceId");
        assertThat(newId).hasSize(36).isNotEqualTo("trace-http-1");

        String line = "\"traceId\":\"trace-http-1\",\"requestUri\":\"/sapi/framework/stats/jvm/json\"";
        // Each log file is read whole. The all-requests line carries the application name, and the
        // http line carries the response time.
        assertThat(lines("sys.allhttp.log")).anyMatch(l -> l.contains(line) && l.contains("zalmevel-framework"));
        assertThat(lines("sys.http.log")).anyMatch(l -> l.contains(line) && l.contains("\"responseTime\":"));
        // with the param flag on, a JSON body is logged (without quotes) and still reaches the handler
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        // The handler echoing the full body shows that the logging read did not consume it. The
        // log keeps the body with its quotes stripped, so {"name":"x"} becomes {name:x}.
        assertThat(rest.postForObject("/api/probe/body", new HttpEntity<>("{\"name\":\"x\"}", json), String.class)).isEqualTo("{\"name\":\"x\"}");
        assertThat(lines("sys.allhttp.log")).anyMatch(l -> l.contains("\"requestUri\":\"/api/probe/body\"") && l.contains("\"requestBody\":\"{name:x}\""));
        // CustomMessagePatternConverter keeps a message on one line
        LoggerFactory.getLogger("sys.http.log").info("first\r\nsecond");
        // The CR and LF are dropped, so the line ends with firstsecond.
        assertThat(lines("sys.http.log")).anyMatch(l -> l.endsWith("sys.http.log - firstsecond"));
    }

    @Test
    void dubboLogFilterLogsBothSidesWithTheTraceId() throws Exception {
        // The wid set here is expected to appear as traceId in both the consumer and the provider
        // log lines; the finally block clears it from the test thread.
        WeaverCommonContext.setWid("trace-dubbo-1");
        try {
            assertThat(echoService.echo("hi")).isEqualTo("hi");
        } finally {
            WeaverCommonContext.removeWid();
        }
        // Path as it is logged: interface, 1.0.0, example and method name, then the parameter
        // types in parentheses.
        String path = "[path:" + EchoService.class.getName() + ":1.0.0:example:echo](String)";
        assertThat(lines("sys.consumer.log")).anyMatch(l -> l.contains(path) && l.contains("traceId:trace-dubbo-1"));
        assertThat(lines("sys.provider.log")).anyMatch(l -> l.contains(path) && l.contains("traceId:trace-dubbo-1"));
        // DubboThreadPoolStatusChecker: one line about every 5 s per Dubbo server port
        waitFor(() -> lines("sys.dubboThreadPool.log").stream().anyMatch(l -> l.contains("[type:dubboThreadPool],[port:")));
    }

    @Test
    void beanDetailOfAClassThatNoBeanHasIsEmptyAndLeavesTheClassUninitialised() {
        // A class literal's getName() does not run its static block. INITIALISED therefore stays
        // false unless the page itself initialises the class while searching for its beans. No
        // bean has this type, so the page has no table cells.
        assertThat(rest.getForObject(PREFIX + "/spring/bean/web/" + Uninitialised.class.getName(), String.class))
                .contains("Spring Request Bean Detail").doesNotContain("<td>");
        assertThat(INITIALISED).isFalse();
    }

    @Test
    void parameterReadOffTheRequestThreadFailsAndPublishesAnEvent() {
        // supplyAsync runs getParameter on a common-pool thread. The guard's RuntimeException
        // message becomes the body through the catch in Probes.async.
        assertThat(rest.getForObject("/api/probe/async?name=x", String.class)).isEqualTo("不允许异步使用HttpServlet.getParameter!");
        // hasSize(1) counts every AsyncRequestEvent this context has published, so any other
        // off-thread parameter read in this context would change the count.
        assertThat(probes.asyncEvents).hasSize(1);
        assertThat(probes.asyncEvents.get(0).getSource()).isInstanceOf(AsyncRequestSupportWrapper.class);
        // on the request thread the parameter reads as usual
        assertThat(rest.getForObject("/api/probe/sync?name=x", String.class)).isEqualTo("x");
    }

    @Test
    void inFlightRequestsAreRecordedAndRemoved() throws InterruptedException {
        // The handler takes its snapshot while its own request is still open, so its entry must be
        // present. The /papi route shows that this prefix is tracked too.
        assertThat(rest.getForObject("/api/probe/inflight", String.class)).contains("http:/api/probe/inflight");
        assertThat(rest.getForObject("/papi/probe/inflight", String.class)).contains("http:/papi/probe/inflight");
        assertThat(rest.getForObject(PREFIX + "/stats/jvm/json", String.class)).isNotNull();
        // Entries may disappear after the client already has the response, hence the polling.
        waitFor(() -> ServiceRequestAPI.getServiceRequestMap().isEmpty());

        // the program's consumer filter records a Dubbo call while it runs
        Filter filter = ExtensionLoader.getExtensionLoader(Filter.class).getExtension("serviceRequestDubboFilter");
        List<String> seen = new ArrayList<>();
        // One handler answers any Invoker method the filter calls. It snapshots the map and
        // returns ok for the invocation in args[0].
        Invoker<?> invoker = (Invoker<?>) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Invoker.class},
                (proxy, method, args) -> {
                    seen.addAll(snapshot());
                    return AsyncRpcResult.newDefaultAsyncResult("ok", (Invocation) args[0]);
                });
        filter.invoke(invoker, new RpcInvocation("echo", EchoService.class.getName(), "", new Class[]{String.class}, new Object[]{"x"}));
        // While the call runs, the map is expected to hold exactly one entry: the dubbo entry for
        // the echo interface.
        assertThat(seen).containsExactly("dubbo:" + EchoService.class.getName());
        assertThat(ServiceRequestAPI.getServiceRequestMap()).isEmpty();

        // a settings push that turns tracking off while a request or call runs: it is removed all the same
        try {
            // trackingOff disables tracking inside its own request, yet its entry is still
            // expected to be removed after the response.
            assertThat(rest.getForObject("/api/probe/tracking-off", String.class)).contains("http:/api/probe/tracking-off");
            waitFor(() -> ServiceRequestAPI.getServiceRequestMap().isEmpty());
            // Tracking is switched on so the next call is recorded, then switched off from inside
            // the invoker while the call runs.
            Probes.tracking(true);
            filter.invoke((Invoker<?>) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Invoker.class},
                    (proxy, method, args) -> {
                        Probes.tracking(false);
                        return AsyncRpcResult.newDefaultAsyncResult("ok", (Invocation) args[0]);
                    }), new RpcInvocation("echo", EchoService.class.getName(), "", new Class[]{String.class}, new Object[]{"x"}));
            assertThat(ServiceRequestAPI.getServiceRequestMap()).isEmpty();
        } finally {
            // Leaves tracking on for later tests, even when an assertion above fails.
            Probes.tracking(true);
        }
    }

    // Renders each in-flight entry as type:path, for example http:/api/probe/inflight or dubbo:
    // followed by the interface name.
    static List<String> snapshot() {
        return ServiceRequestAPI.getServiceRequestMap().values().stream().map(i -> i.getType() + ":" + i.getPath()).collect(Collectors.toList());
    }

    // A log file that has not been written yet yields an empty list, so anyMatch fails the
    // assertion instead of throwing.
    static List<String> lines(String logFile) {
        try {
            return Files.readAllLines(Paths.get(System.getProperty("log.path"), logFile), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    // Polls up to 150 times, 100 ms apart (about 15 s). It then checks once more, so a timeout
    // surfaces as a failed assertion.
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    // Set only by the static block of Uninitialised.
    static final AtomicBoolean INITIALISED = new AtomicBoolean();

    static class Uninitialised {
        static {
            INITIALISED.set(true);
        }
    }

    /**
     * Routes of an application that reads its request off the request thread, or reports the
     * in-flight requests.
     */
    @RestController
    static class Probes implements ApplicationListener<AsyncRequestEvent> {

        /**
         * Read only through the static-field route, which is expected to print SIZES[1] : 2.
         */
        static final int[] SIZES = {1, 2};

        /**
         * Copy-on-write, because events can be added from a thread other than the one the test
         * reads on.
         */
        final List<AsyncRequestEvent> asyncEvents = new CopyOnWriteArrayList<>();

        @Override
        public void onApplicationEvent(AsyncRequestEvent event) {
            asyncEvents.add(event);
        }

        /**
         * Reads the parameter on a common-pool thread instead of the request thread, and returns
         * the exception message if the read throws. join holds the request until that answer is
         * ready.
         */
        @GetMapping("/api/probe/async")
        public String async(HttpServletRequest request) {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return request.getParameter("name");
                } catch (RuntimeException e) {
                    return e.getMessage();
                }
            }).join();
        }

        @GetMapping("/api/probe/sync")
        public String sync(HttpServletRequest request) {
            return request.getParameter("name");
        }

        @PostMapping("/api/probe/body")
        public String body(@RequestBody String body) {
            return body;
        }

        /**
         * Answers with the in-flight entries seen from inside the request, joined with commas.
         */
        @GetMapping({"/api/probe/inflight", "/papi/probe/inflight"})
        public String inflight() {
            return String.join(",", snapshot());
        }

        @GetMapping("/api/probe/tracking-off")
        public String trackingOff() {
            tracking(false);
            return String.join(",", snapshot());
        }

        /**
         * Pushes a full settings map to ServiceRequestAPI.update. The exclude pattern for the
         * framework routes is sent with every push, along with the on/off flag.
         */
        static void tracking(boolean enable) {
            Map<String, String> settings = new HashMap<>();
            settings.put("weaver.service.request.enable", String.valueOf(enable));
            settings.put("weaver.service.request.excludes", "/sapi/framework/**");
            ServiceRequestAPI.update(settings);
        }
    }
}
