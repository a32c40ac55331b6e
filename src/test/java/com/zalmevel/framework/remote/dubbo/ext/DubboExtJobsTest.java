/*
 * Starts the program with an in-process ZooKeeper and free ports, exports two providers of the
 * echo interface into that registry, then drives the consumer beans through filter, size-limit,
 * value-compare, local-call, failover, load-balance, route, resolve-file and monitor checks. The
 * context, ZooKeeper server, exported providers and second port are static, set once in start and
 * torn down in stop. Feature switches change through system properties plus a context refresh,
 * route rules through a rewritten dataId plus a client re-init, and each test turns its changes
 * back in a finally block so later tests see the defaults.
 */
package com.zalmevel.framework.remote.dubbo.ext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.application.FrameworkApplication;
import com.zalmevel.application.LocalConfigCenter;
import com.zalmevel.application.dubbo.EchoService;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.remote.dubbo.ext.env.DynamicContextExtEnv;
import com.zalmevel.framework.remote.dubbo.ext.exception.ResponseValidationException;
import com.zalmevel.framework.remote.dubbo.ext.filter.ValueCompareProviderFilter;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;
import com.zalmevel.framework.servicegovernance.filter.ServiceRouteThreadLocal;
import com.zalmevel.framework.servicegovernance.route.ServiceRouteClient;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.rpc.FutureContext;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ImportResource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.SocketUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 024's Dubbo extensions on calls of the example service in the started program. The program's own provider and a
 * second one (SecondEchoService) register in ZooKeeper (curator-test, Dubbo's zookeeper:// registry);
 * dubbo-ext-dubbo.xml declares the consumers.
 */
class DubboExtJobsTest {

    /**
     * The interface name builds the service keys the assertions look for, as
     * group/interface:version or group/interface/version.
     */
    private static final String ECHO = EchoService.class.getName();
    /**
     * The dataId of the service-route rules, rewritten by route() and read back through the config
     * center client.
     */
    private static final String ROUTE = "weaver-common-serviceroute.properties";
    /**
     * settings() clears all three of these before turning on the ones asked for, so a call leaves
     * only its arguments on.
     */
    private static final String[] SWITCHES = {"weaver.framework.dubbo.timeoutretry.enabled",
            "weaver.framework.dubbo.smartloadbalance.enabled", "weaver.framework.auto-localremote.enabled"};
    /**
     * Started in start and closed last in stop, after the providers and the context that use it as
     * a registry.
     */
    private static TestingServer zookeeper;
    private static ConfigurableApplicationContext context;
    /**
     * Index 0 is the program's own implementation and index 1 the second provider; address()
     * depends on this order.
     */
    private static List<ServiceConfig<EchoService>> providers;
    /**
     * Picked before the context starts, so the dubboext.second.port setting and the resolve file
     * written in one test can both point at the second provider.
     */
    private static int secondPort;

    /** the test's consumers, one of them injected by annotation (ReferenceConfigMonitor lists those) */
    @ImportResource("classpath:dubbo-ext-dubbo.xml")
    static class DubboExt {
        /**
         * The url goes straight to the program's own Dubbo port through the placeholder filled in
         * start; lazy defers the connection to the first call, which the monitor test makes.
         */
        @DubboReference(group = "example", version = "1.0.0", url = "dubbo://127.0.0.1:${example.dubbo.port}", timeout = 3000, lazy = true)
        EchoService annotated;
    }

    @BeforeAll
    static void start() throws Exception {
        // Passing true starts the server at once on a free port; its connect string becomes the
        // dubboext.zookeeper setting.
        zookeeper = new TestingServer(true);
        // the registry center keeps its instances there (019); Dubbo's registry status check lists it
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
            client.start();
            // The node is created once, before the program starts; a fresh TestingServer holds no
            // nodes, so create does not collide with an existing one.
            client.create().forPath("/services");
        }
        // This port and the program's Dubbo port are each taken from SocketUtils, which only
        // checks that a port is free at the moment of the call.
        secondPort = SocketUtils.findAvailableTcpPort();
        // The settings reach the local config center before the context is built, because
        // ${example.dubbo.port} in the annotated reference is resolved during startup.
        LocalConfigCenter.enable("example.dubbo.port=" + SocketUtils.findAvailableTcpPort(), "dubboext.second.port=" + secondPort,
                "dubboext.zookeeper=" + zookeeper.getConnectString());
        // Port 0 lets the web server take any free port; monitorJson reads the chosen one back
        // from local.server.port.
        context = new SpringApplicationBuilder(FrameworkApplication.class, DubboExt.class).run("--server.port=0");
        // Dubbo's bootstrap exports one service bean per (group, interface, version): these go through the API.
        // The program's own provider again, in the JVM too and registered in ZooKeeper; the second one on another port.
        ProtocolConfig second = new ProtocolConfig("dubbo", secondPort);
        second.setHost("127.0.0.1");
        // The own provider reuses the program's protocol bean with a null scope. The second
        // provider gets scope "remote", so it is only reached over the network.
        providers = Arrays.asList(export(context.getBean("echoServiceImpl"), context.getBean("exampleDubboProtocol", ProtocolConfig.class), null),
                export(new SecondEchoService(), second, "remote"));
    }

    @AfterAll
    static void stop() throws Exception {
        // Providers are unexported while the context, which holds their registry bean, is still
        // open.
        providers.forEach(ServiceConfig::unexport);
        context.close();
        zookeeper.close();
    }

    @Test
    void consumerFilterSendsClientInfoAndProviderFilterPutsRouteInfoIntoTheThreadLocal() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("User-Agent", "ext-agent");
        request.setRemoteAddr("10.1.2.3");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        ServiceRouteThreadLocal.setClientIp("192.168.5.6");
        ServiceRouteThreadLocal.setPath("/api/orders");
        try {
            // With httpEnable off, the route values are not sent, so the provider's thread-local
            // client ip stays null. attachments() turns that null into the string "null".
            assertThat(bean("secondEchoService").attachments()).containsEntry("device", "ext-agent").containsEntry("clientip", "10.1.2.3")
                    .doesNotContainKeys("_clientIp", "_requestPath").containsEntry("route.clientIp", "null");
            // Turning httpEnable on makes _clientIp and _requestPath travel with the call, and the
            // provider filter copies them into its thread-local.
            route("weaver.common.serviceroute.httpEnable=true");
            assertThat(bean("secondEchoService").attachments()).containsEntry("_clientIp", "192.168.5.6").containsEntry("_requestPath", "/api/orders")
                    .containsEntry("route.clientIp", "192.168.5.6").containsEntry("route.path", "/api/orders");
        } finally {
            // The request binding and route values live on this test thread, so they must be
            // removed before other tests run on it.
            RequestContextHolder.resetRequestAttributes();
            ServiceRouteThreadLocal.remove();
            // Routing ends disabled so later tests start without rules.
            route("weaver.common.serviceroute.enable=false");
        }
    }

    @Test
    void providerReplacesAResultOverTheCallersAcceptedSize() {
        EchoService echo = bean("echoService");
        // The result is 2000 characters; the exception reports 2002 as the measured result size.
        String large = StringUtils.repeat('x', 2000);
        // Going by the message, the attachment counts in units of 1024. A value of 2 allows 2048,
        // above 2002, so the call passes; a value of 1 allows 1024, below 2002, so it fails.
        RpcContext.getContext().setAttachment("rpcAcceptedSize", "2");
        assertThat(echo.echo(large)).isEqualTo(large);
        RpcContext.getContext().setAttachment("rpcAcceptedSize", "1");
        // The rejection is a ResponseValidationException with code 11, and its message carries
        // both the size and the limit.
        assertThatThrownBy(() -> echo.echo(large)).isInstanceOfSatisfying(ResponseValidationException.class,
                e -> assertThat(e.getCode()).isEqualTo(11)).hasMessage("Rpc result size => 2002 over Invoker accept size => 1024");
        // a caller without a limit gets everything (a straight reference keeps its attachments); a consumer call leaves no
        // future behind (FutureContextRemoveFilter)
        RpcContext.getContext().removeAttachment("rpcAcceptedSize");
        assertThat(echo.echo(large)).isEqualTo(large);
        // After a synchronous call, neither the future context nor the RpcContext may still hold a
        // future for this thread.
        assertThat(FutureContext.getContext().getCompatibleCompletableFuture()).isNull();
        assertThat(RpcContext.getContext().getCompletableFuture()).isNull();
    }

    @Test
    void providerLogsAnEmployeeThatChangedDuringTheCall() {
        StringWriter log = new StringWriter();
        // A named appender writing into a StringWriter captures only what the
        // ValueCompareProviderFilter logger writes; it is removed again in finally.
        WriterAppender appender = WriterAppender.newBuilder().setName("valueCompare").setTarget(log).build();
        appender.start();
        Logger logger = (Logger) LogManager.getLogger(ValueCompareProviderFilter.class);
        logger.addAppender(appender);
        try {
            // The employee id 1001 is what the caller passes along with the call.
            RpcContext.getContext().setAttachment("employeeId", "1001");
            // "same" leaves the employee unchanged, so the filter has nothing to log.
            assertThat(bean("secondEchoService").echo("same")).isEqualTo("second:same");
            assertThat(log.toString()).isEmpty();
            RpcContext.getContext().setAttachment("employeeId", "1001");
            // "employee:2002" makes the second provider set its employee to 2002 during the call.
            // Passed value and current value then differ, and the log names both with the method's
            // service key.
            assertThat(bean("secondEchoService").echo("employee:2002")).isEqualTo("second:employee:2002");
            assertThat(log.toString()).contains("透传值为:[1001]", "TenantRpcContext.getEmployeeId 值为:[2002]", "dubbo api:[example/" + ECHO + ":1.0.0.echo]");
        } finally {
            logger.removeAppender(appender);
        }
    }

    @Test
    void localRemoteSwitchFromTheRefreshedSettingsCallsTheServicesBeanItself() {
        // RemoteExtAutoConfiguration: the rpcservice.* system properties of the example service, indexed
        String key = "example/" + ECHO + "/1.0.0";
        // The key is group/interface/version. The maps come from the rpcservice.* properties: ref
        // names the implementing bean and scope is "remote".
        assertThat(RpcMetaDataManage.getRpcServiceRefMap()).containsEntry(key, "echoServiceImpl");
        assertThat(RpcMetaDataManage.getRpcServicesScopeMap()).containsEntry(key, "remote");
        EchoService local = bean("localEchoService");
        assertThat(DynamicContextExtEnv.isLocalRemoteEnabled()).isFalse();
        // With the switch off, the bean's IllegalStateException reaches the caller as is.
        assertThatThrownBy(() -> local.fail("off")).isInstanceOf(IllegalStateException.class);
        try {
            // Only the local-remote switch is turned on before the refresh.
            settings("weaver.framework.auto-localremote.enabled");
            assertThat(DynamicContextExtEnv.isLocalRemoteEnabled()).isTrue();
            assertThat(local.echo("on")).isEqualTo("on");
            // the bean's exception comes back wrapped by the local handler
            assertThatThrownBy(() -> local.fail("on")).isInstanceOf(RpcException.class)
                    .hasMessageContaining("When dubbo local handler,execute failed").hasRootCauseInstanceOf(IllegalStateException.class);
        } finally {
            // With no arguments, all three switches are cleared and the settings refreshed.
            settings();
        }
    }

    @Test
    void customFailoverRetriesElsewhereAndSmartLoadBalanceKeepsAwayFromAProviderThatTimedOut() {
        // The registry directory monitor shows this reference with cluster=customfailover.
        EchoService cluster = bean("clusterEchoService");
        // A 2000 ms delay is well past the 600 ms timeout, so every call that lands on the second
        // provider times out.
        SecondEchoService.delayMillis = 2000;
        try {
            // round robin alternates between the providers; the second one times out (600 ms)
            settings("weaver.framework.dubbo.timeoutretry.enabled");
            int before = SecondEchoService.calls.get();
            assertThat(IntStream.range(0, 4).mapToObj(i -> cluster.echo("c"))).containsOnly("c");
            // All four calls answered "c", yet the second provider's counter grew, so calls that
            // went there timed out and were retried on the own provider.
            assertThat(SecondEchoService.calls.get()).isGreaterThan(before);
            // without timeout retry the timeout reaches the caller
            settings();
            // catchThrowable returns null for calls that pass; at least one of the four must fail
            // with a timeout once retry is off.
            assertThat(IntStream.range(0, 4).mapToObj(i -> catchThrowable(() -> cluster.echo("c"))))
                    .anyMatch(e -> e instanceof RpcException && ((RpcException) e).isTimeout());

            settings("weaver.framework.dubbo.smartloadbalance.enabled");
            // The first calls under smart load balance still reach the slow provider and time out,
            // which is what records it.
            assertThat(IntStream.range(0, 4).mapToObj(i -> catchThrowable(() -> cluster.echo("c"))))
                    .anyMatch(e -> e instanceof RpcException && ((RpcException) e).isTimeout());
            before = SecondEchoService.calls.get();
            assertThat(IntStream.range(0, 8).mapToObj(i -> cluster.echo("c"))).containsOnly("c");
            // After those timeouts, eight further calls all succeed and none reaches the second
            // provider; its counter is unchanged.
            assertThat(SecondEchoService.calls.get()).isEqualTo(before);
            // The monitor must show the switch on, a cleaner delay of 100000, one recorded entry
            // and a select count other than 0.
            assertThat(monitor("DubboSmartLoadBalance").getJSONArray("body").toJavaList(String.class))
                    .contains("dubbo smart load balance enabled : true", "dubbo smart load balance blow cleaner delay : 100000",
                            "blow datamap size : 1").doesNotContain("smart select count : 0");
        } finally {
            // The delay is reset before the refresh, so later calls to the second provider answer
            // at once.
            SecondEchoService.delayMillis = 0;
            settings();
        }
    }

    @Test
    void serviceRouteRulesChooseTheProvidersByLoadBalanceRouterAndFilter() {
        EchoService balanced = bean("balancedEchoService");
        EchoService routed = bean("routedEchoService");
        // The own provider's registered host:port; the host alone, before the colon, is used later
        // to exclude every port of that host.
        String own = address(0);
        String host = own.substring(0, own.indexOf(':'));
        try {
            // Excluding the own address leaves only the second provider for normal callers. The
            // gray rule sends tenant t-gray back to the own address.
            route("weaver.common.serviceroute.enable=true", "weaver.common.serviceroute.normal.exclusionRules=" + own,
                    "weaver.common.serviceroute.gray.rules[tenantId>t-gray]=" + own);
            // Six calls give only "second:r", so the own provider was never chosen, by load
            // balance or by router.
            assertThat(answers(balanced)).containsOnly("second:r");
            assertThat(answers(routed)).containsOnly("second:r");
            // a gray tenant goes to the gray rule's provider (the router routes the whole list)
            TenantRpcContext.setTargetTenantKey("t-gray");
            // Only the own provider answers with the bare message, so "r" alone proves the gray
            // tenant went there.
            assertThat(answers(routed)).containsOnly("r");

            // none allowed: the router leaves no provider; the filter turns down the straight reference's one
            route("weaver.common.serviceroute.enable=true", "weaver.common.serviceroute.normal.exclusionRules=" + host + ":*,127.0.0.1:*");
            assertThatThrownBy(() -> routed.echo("r")).isInstanceOfSatisfying(RpcException.class,
                    e -> assertThat(e.isNoInvokerAvailableAfterFilter()).isTrue());
            // the load balance alone (router off) leaves none either
            assertThatThrownBy(() -> balanced.echo("r")).isInstanceOfSatisfying(RpcException.class,
                    e -> assertThat(e.isNoInvokerAvailableAfterFilter()).isTrue());
            // The plain reference fails with a "No provider:" message rather than the after-filter
            // flag checked above.
            assertThatThrownBy(() -> bean("echoService").echo("r")).hasMessageStartingWith("No provider:");
        } finally {
            // The tenant key is set on this thread, so it is cleared before routing is switched
            // off.
            TenantRpcContext.setTargetTenantKey(null);
            route("weaver.common.serviceroute.enable=false");
        }
    }

    @Test
    void customUrlsFromTheResolveFileReferStraightToTheirProvider() throws Exception {
        // the file 006's /service/export/rpcApi writes; ~/weaver/config has precedence over the class path
        Path file = Paths.get(System.getProperty("user.home"), "weaver", "config", "weaver-dubbo-resolve.properties");
        // createDirectories does nothing when the directory already exists.
        Files.createDirectories(file.getParent());
        // In properties format the colon in a key must be escaped, hence "\\:" between interface
        // and version. The value is a direct url to the second provider.
        Files.write(file, Collections.singletonList("example/" + ECHO + "\\:1.0.0=dubbo://127.0.0.1:" + secondPort));
        // The switch is a system property cleared in finally; the file itself stays in place.
        System.setProperty("weaver.framework.custom.dubbo.urls.enabled", "true");
        try {
            // this reference has no registry at all
            assertThat(bean("resolvedEchoService").echo("r")).isEqualTo("second:r");
        } finally {
            System.clearProperty("weaver.framework.custom.dubbo.urls.enabled");
        }
    }

    @Test
    void monitorsShowDubboStatusReferencesAndRegistryDirectories() {
        // Fetching these beans creates their references before the monitors are read.
        // missingEchoService's group has no provider.
        bean("clusterEchoService");
        bean("missingEchoService");
        // One call through the annotated reference, so it appears in the reference monitor with
        // its injecting bean's name.
        assertThat(context.getBean(DubboExt.class).annotated.echo("a")).isEqualTo("a");

        // Each status line is name=level:...; the registry line must name the ZooKeeper connect
        // string marked "(connected)".
        assertThat(monitor("dubbostatus").getJSONArray("body").toJavaList(String.class)).anyMatch(line -> line.startsWith("memory=level:OK"))
                .anyMatch(line -> line.startsWith("registry=level:") && line.contains(zookeeper.getConnectString() + "(connected)"));
        // This monitor can return several results, so all their bodies are flattened into one
        // list, unlike monitor(), which reads only the first.
        List<String> references = JSON.parseArray(monitorJson("referenceConfig")).stream()
                .flatMap(mr -> ((JSONObject) mr).getJSONArray("body").toJavaList(String.class).stream()).collect(Collectors.toList());
        assertThat(references).contains("[consumerUrl]=example/" + ECHO + ":1.0.0", "[providerUrl]=example/" + ECHO + ":1.0.0:dubbo",
                "[injectedBeanName]=" + DubboExt.class.getName(), "[referenceParam]=[timeout=3000;]");

        // Directory lines start with group/interface:version followed by the registry name in
        // brackets.
        String subscribed = "example/" + ECHO + ":1.0.0[zookeeper]";
        String missing = "missing/" + ECHO + ":1.0.0[zookeeper]";
        // The subscribed reference shows its consumer url, a router chain holding
        // WeaverFrameworkRouter, and the second provider among its invokers.
        assertThat(monitor("registrydirectory").getJSONArray("body").toJavaList(String.class))
                .anyMatch(line -> line.startsWith(subscribed + "[consumerUrl]=") && line.contains("cluster=customfailover"))
                .anyMatch(line -> line.startsWith(subscribed + "[routerChain][routers]") && line.contains("WeaverFrameworkRouter"))
                .anyMatch(line -> line.startsWith(subscribed + "[routerChain][invokers][") && line.contains(address(1)))
                .anyMatch(line -> line.startsWith(missing + "[consumerUrl]="));
        // The missing reference has no invokers, printed as [NULL], and the subscribed one is not
        // listed as unsubscribed.
        assertThat(monitor("unSubscribedRegistryDirectory").getJSONArray("body").toJavaList(String.class))
                .contains(missing + "[routerChain][invokers]=[NULL]").noneMatch(line -> line.startsWith(subscribed));
    }

    /**
     * Each provider is exported with the consumers' group and version into the extZookeeper
     * registry bean; a null scope leaves Dubbo's default.
     */
    private static ServiceConfig<EchoService> export(Object ref, ProtocolConfig protocol, String scope) {
        ServiceConfig<EchoService> service = new ServiceConfig<>();
        service.setInterface(EchoService.class);
        service.setRef((EchoService) ref);
        service.setGroup("example");
        service.setVersion("1.0.0");
        service.setProtocol(protocol);
        service.setRegistry(context.getBean("extZookeeper", RegistryConfig.class));
        service.setScope(scope);
        service.export();
        return service;
    }

    /** host:port of a provider as registered (0: the program's own, 1: the second) */
    private static String address(int provider) {
        // The first exported url's address is host:port, matching the form used by the route
        // rules.
        return providers.get(provider).getExportedUrls().get(0).getAddress();
    }

    /** the given switches on, the others off, then a refresh of the settings */
    private static void settings(String... on) {
        // Clearing first means a switch left out of this call is off, not carried over from an
        // earlier one.
        Arrays.stream(SWITCHES).forEach(System::clearProperty);
        Arrays.stream(on).forEach(key -> System.setProperty(key, "true"));
        // The refresh makes the program re-read the changed system properties.
        context.getBean(ContextRefresher.class).refresh();
    }

    /** new service-route rules, handed over as the config center's listener does (the local adapter pushes none) */
    private static void route(String... lines) {
        // Writing the dataId alone changes nothing for the rules; init must be handed the freshly
        // read config.
        LocalConfigCenter.write(ROUTE, lines);
        ServiceRouteClient.init(ConfigCenterClient.getConfig(ROUTE));
    }

    private static Set<String> answers(EchoService service) {
        // Six answers collected into a set; a single element means every call took the same way.
        return IntStream.range(0, 6).mapToObj(i -> service.echo("r")).collect(Collectors.toSet());
    }

    private static EchoService bean(String name) {
        return context.getBean(name, EchoService.class);
    }

    private static JSONObject monitor(String name) {
        // Monitor endpoints return a JSON array; only its first element is read here.
        return JSON.parseArray(monitorJson(name)).getJSONObject(0);
    }

    private static String monitorJson(String name) {
        // Monitors are served on the program's own web port under
        // /sapi/framework/monitor/<name>/json.
        return new TestRestTemplate().getForObject("http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port")
                + "/sapi/framework/monitor/" + name + "/json", String.class);
    }
}
