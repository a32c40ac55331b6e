/*
 * Drives a running copy of the program through its remote layer against real peer processes, in
 * the fixed order that @Order sets. Startup and the framework routes come first, then REST and
 * REST-RPC calls to peer A, route lookup and its refresh, header relay and the external limiter,
 * and last the tests that start and stop peer B. Static state ties the tests together: the peer
 * processes, the config-center files written before the context starts, and two lists that the
 * interceptor beans in Hooks fill during calls. Later tests build on earlier ones: the round-robin
 * test needs peer B started, and the retry test needs B already pulled into the instance list
 * before it stops B.
 */
package com.zalmevel.application;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalmevel.application.dubbo.EchoService;
import com.zalmevel.support.PeerEndpoints;
import com.zalmevel.support.PeerProcess;
import com.zalmevel.framework.remote.client.dubbo.AbstractInnerDubboClient;
import com.zalmevel.framework.remote.client.entity.RestRpcEntity;
import com.zalmevel.framework.remote.client.entity.RestRpcParams;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.client.exception.RateLimiterException;
import com.zalmevel.framework.remote.client.rest.RestClient;
import com.zalmevel.framework.remote.client.rest.RestProvider;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.remote.client.rest.external.ExternalRestClient;
import com.zalmevel.framework.remote.client.rest.interceptor.RestHandlerInterceptor;
import com.zalmevel.framework.remote.client.ribbon.balancer.ILoadBalancerClient;
import com.zalmevel.framework.remote.client.ribbon.balancer.rule.IRouteRule;
import com.zalmevel.framework.remote.client.rpc.MonomerRestRpcClient;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.common.utils.RemoteRpcUtils;
import com.zalmevel.framework.remote.enums.AppInitContextState;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.properties.ServiceDiscoveryProperties;
import com.zalmevel.framework.remote.ribbon.balancer.QueryServiceClient;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcInvocation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.context.annotation.Bean;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.DigestUtils;
import org.springframework.web.servlet.handler.RequestMappingParser;

/**
 * Remote calls in monomer mode (006, 021, 023): the program starts its remote layer, serves the framework
 * routes, and its RestClient reaches peers (other instances of this program, see PeerProcess) found through
 * weaver.remote.discovery.server-addr, by the path-to-service routes of the config center's dataIds (local adapter).
 * Peer A runs from the start; peer B's address is listed but it starts only in the upkeep test (the periodic pull
 * finds it) and is stopped again in the retry test. REST-RPC calls go to the peers' servlet with the default Hessian
 * protocol; the peers' rate limit (005) rejects one method and one path always.
 */
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@SpringBootTest(classes = {FrameworkApplication.class, PeerEndpoints.class, RemoteMonomerJobsTest.Hooks.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"weaver.server.discovery.rest-beat.nex-time=1000",
                "weaver.rest.web.rest-path[/sapi/peer/once/**].rest-properties.max-retry=1",
                "weaver.rest.web.rest-path[/sapi/peer/slow/**].rest-properties.read-time-out=300",
                "weaver.forlocaltest.remoteFirst=true"})
class RemoteMonomerJobsTest {

    // The REST-RPC key of EchoService in group/interface/version form; the token limit path in
    // LIMITS and the list/interface assertion both depend on this exact text.
    static final String ECHO_KEY = "example/com.zalmevel.application.dubbo.EchoService/1.0.0";

    /** token limits of 0 calls a minute: REST-RPC calls of EchoService.attachments() (by the method md5 header) and one path */
    static final String[] LIMITS = {"--weaver.limitCurrentForce.enable=true", "--weaver.limitCurrent.token.enable=true",
            "--weaver.limitCurrent.token.api=/sapi/framework/server/rest/prc/invoke/" + ECHO_KEY + "?"
                    + DigestUtils.md5DigestAsHex("attachments".getBytes()) + ":60-0,/sapi/peer/limited/1:60-0"};

    // Started inside peers() before the context reads its properties, so its address is live when
    // the program first pulls the service list.
    static final PeerProcess PEER_A = new PeerProcess(peerArgs());

    // Built now so that its address can go into server-addr, but started only by the order-8 test
    // and closed by the order-9 test; until then only peer A answers.
    static final PeerProcess PEER_B = new PeerProcess(peerArgs());

    /** headers of the REST-RPC calls, as the RestHandlerInterceptor hook sees them */
    static final List<HttpHeaders> RPC_HEADERS = new CopyOnWriteArrayList<>();

    // Both peers get the same arguments, so both register under the one name peer-a and the
    // balancer sees them as two instances of one service; each also carries the zero-per-minute
    // limits in LIMITS and loads PeerEndpoints.
    static String[] peerArgs() {
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list and add on it
        // would throw.
        List<String> args = new ArrayList<>(java.util.Arrays.asList(LIMITS));
        args.add("--spring.application.name=peer-a");
        args.add("--spring.main.sources=" + PeerEndpoints.class.getName());
        return args.toArray(new String[0]);
    }

    /** calls seen by the RestHandlerInterceptor hook: "pre|url" and "after|url|result" */
    static final List<String> HOOK_CALLS = new CopyOnWriteArrayList<>();

    // Extra beans loaded with the program: two RestHandlerInterceptor hooks that getModel splits,
    // so plain REST calls land in HOOK_CALLS and REST-RPC calls in RPC_HEADERS, plus the route
    // rule the pinning test uses.
    static class Hooks {
        @Bean
        RestHandlerInterceptor recordingInterceptor() {
            return new RestHandlerInterceptor() {
                @Override
                public void preHandle(String url, String path, Object args, HttpHeaders headers) {
                    // Records the full resolved URL, which the REST test matches against the
                    // peer-a service prefix.
                    HOOK_CALLS.add("pre|" + url);
                    // Overwrites any caller value; the REST test sends x-test=mine and expects the
                    // peer to report from-hook, which shows the hook runs before the request
                    // leaves.
                    headers.set("x-test", "from-hook");
                }

                @Override
                public <T> void afterCompletion(String url, String path, Object args, HttpHeaders headers, T result) {
                    HOOK_CALLS.add("after|" + url + "|" + result);
                }

                @Override
                public RestModel getModel() {
                    // Restricts this hook to plain REST calls, so REST-RPC calls never add to
                    // HOOK_CALLS.
                    return RestModel.REST;
                }
            };
        }

        @Bean
        RestHandlerInterceptor rpcHeadersHook() {
            return new RestHandlerInterceptor() {
                @Override
                public void preHandle(String url, String path, Object args, HttpHeaders headers) {
                    // Stores the live headers object rather than a copy, so the inner Dubbo test
                    // can read the attachments that became headers; the list size also serves as a
                    // count of REST-RPC calls.
                    RPC_HEADERS.add(headers);
                }

                @Override
                public <T> void afterCompletion(String url, String path, Object args, HttpHeaders headers, T result) {
                }

                @Override
                public RestModel getModel() {
                    return RestModel.REST_RPC;
                }
            };
        }

        /** pins a call to the peer whose port the x-pin header names */
        @Bean
        IRouteRule pinRule() {
            // Without an x-pin header every instance passes; with one, only instances whose port
            // equals the header value remain, so a pin to an unknown port leaves an empty list.
            return new IRouteRule() {
                @Override
                public List<ServiceInstance> routeInstance(List<ServiceInstance> instances, HttpRequest request, byte[] body) {
                    String pin = request.getHeaders().getFirst("x-pin");
                    // Ports are compared as text, e.g. x-pin 51234 keeps only the instance whose
                    // getPort() is 51234.
                    return null == pin ? instances
                            : instances.stream().filter(i -> pin.equals(String.valueOf(i.getPort()))).collect(Collectors.toList());
                }
            };
        }
    }

    static final String PATH_EXT = "weaver-metadata-service-path-ext.properties";

    // Maps every /sapi/peer and /sapi/relay path to service peer-a; the refresh test writes this
    // line again alongside a new route, so peer-a stays routable afterwards.
    static final String PATH_EXT_ROUTE = "weaver.service-path-ext.route.peer-a=/sapi/peer/**,/sapi/relay/**";

    static {
        // routes from the config center's dataIds (local adapter), set before the program prepares its environment
        LocalConfigCenter.enable();
        // The static block runs at class load, before Spring builds the context, so these dataIds
        // already exist when the program reads its environment.
        LocalConfigCenter.write(PATH_EXT, PATH_EXT_ROUTE);
        // Gateway routes: peer-gw for one path, and two routes competing for the ord path with
        // orders 2 and 1, of which the route test expects peer-o1, the lower order, to win.
        LocalConfigCenter.write("weaver-gateway.properties", "spring.cloud.gateway.routes[0].id=gw",
                "spring.cloud.gateway.routes[0].uri=lb://peer-gw", "spring.cloud.gateway.routes[0].predicates[0]=Path=/api/gw/**",
                "spring.cloud.gateway.routes[1].id=o2", "spring.cloud.gateway.routes[1].uri=lb://peer-o2",
                "spring.cloud.gateway.routes[1].order=2", "spring.cloud.gateway.routes[1].predicates[0]=Path=/api/ord/**",
                "spring.cloud.gateway.routes[2].id=o1", "spring.cloud.gateway.routes[2].uri=lb://peer-o1",
                "spring.cloud.gateway.routes[2].order=1", "spring.cloud.gateway.routes[2].predicates[0]=Path=/api/ord/**");
        // 002's RestClientInterceptor (a RestHandlerInterceptor) acts with the error-code switches open for sapi calls
        LocalConfigCenter.write("weaver-monitor-platform.properties", "weaver.errorcode.open=true", "weaver.errorcode.open.sapi=true");
        // A runtime custom route for peer-rt in its own dataId; the route test expects /sapi/rt/1
        // to resolve to peer-rt.
        LocalConfigCenter.write("weaver-gateway-custom-route.properties", "spring.cloud.gateway.runtime.routes.rt.id=rt",
                "spring.cloud.gateway.runtime.routes.rt.uri=lb://peer-rt", "spring.cloud.gateway.runtime.routes.rt.predicates[0]=Path=/api/rt/**");
    }

    // Runs before the context starts, so peer A is already up; both addresses go into server-addr
    // while B is still down.
    @DynamicPropertySource
    static void peers(DynamicPropertyRegistry registry) throws Exception {
        PEER_A.start();
        registry.add("weaver.remote.discovery.server-addr", () -> PEER_A.address() + "," + PEER_B.address());
    }

    @AfterAll
    static void stopPeers() throws InterruptedException {
        PEER_A.close();
        PEER_B.close();
    }

    @Autowired
    private TestRestTemplate http;

    @Autowired
    private RestClient restClient;

    @Autowired
    private RestRpcClient restRpcClient;

    @Autowired
    private QueryServiceClient queryServiceClient;

    @Autowired
    private ExternalRestClient externalRestClient;

    @Autowired
    private ILoadBalancerClient loadBalancerClient;

    @Autowired
    private RequestMappingParser requestMappingParser;

    @Autowired
    private ContextRefresher contextRefresher;

    @Autowired
    private ServiceDiscoveryProperties serviceDiscoveryProperties;

    @Test
    @Order(1)
    void remoteLayerStartsAfterRefresh() throws InterruptedException {
        // The remote layer reports its state only after the context refresh, so the test waits for
        // it before checking the outcome.
        awaitInit();
        assertThat(RestContextEnv.getInitContextState()).isEqualTo(AppInitContextState.SUCCESS);
        assertThat(RestContextEnv.getApplicationName()).isEqualTo("zalmevel-framework");
        // The static RestProvider hands out the very RestClient bean that Spring injects.
        assertThat(RestProvider.getRestClient()).isSameAs(restClient);
        // Exact paths and templated paths sit in separate lookups; the templated peer route is
        // expected in the pattern lookup.
        assertThat(requestMappingParser.getUrlLookup()).containsKey("/sapi/framework/service/list/path");
        assertThat(requestMappingParser.getUrlPatternLookup()).containsKey("/sapi/peer/{group}/{id}");
    }

    @Test
    @Order(2)
    void frameworkRoutesListAndExportServices() throws Exception {
        // result() checks for status 200 and unwraps the result field of the answer.
        assertThat(result("/sapi/framework/service/list/path")).asList().contains("zalmevel-framework");
        // the example Dubbo service, published as a REST-RPC key group/interface/version
        assertThat(result("/sapi/framework/service/list/interface")).asList().containsExactly(ECHO_KEY);
        // The first rpcApi entry describes EchoService by key, interface and version, and carries
        // no target field.
        assertThat(map(((List<?>) result("/sapi/framework/service/list/rpcApi")).get(0))).containsEntry("rpcService", ECHO_KEY)
                .containsEntry("service", "com.zalmevel.application.dubbo.EchoService").containsEntry("version", "1.0.0")
                .doesNotContainKey("target");

        // The export writes into dev/config under the test classpath root; deleting the file first
        // proves this call produced it.
        File export = new File(getClass().getResource("/").toURI().getPath(), "dev/config/weaver-dubbo-resolve.properties");
        Files.deleteIfExists(export.toPath());
        assertThat(http.getForEntity("/sapi/framework/service/export/rpcApi", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8))
                .startsWith("example/com.zalmevel.application.dubbo.EchoService\\:1.0.0=dubbo://");

        // Posting the same two addresses leaves discovery unchanged for later tests; both the
        // answer and a following GET return them as a list split on commas.
        String ips = PEER_A.address() + "," + PEER_B.address();
        assertThat(http.postForObject("/sapi/framework/remote/discovery/server-addr", "{\"ips\":\"" + ips + "\"}", Map.class)
                .get("result")).isEqualTo(java.util.Arrays.asList(ips.split(",")));
        assertThat(result("/sapi/framework/remote/discovery/server-addr")).isEqualTo(java.util.Arrays.asList(ips.split(",")));
        // the code reads "ips" unchecked: a body without it fails the request
        assertThat(http.postForEntity("/sapi/framework/remote/discovery/server-addr", "{}", String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @Test
    @Order(3)
    void restClientReachesThePeerByPath() {
        // x-test is sent only to be replaced by the hook; error_code carries a stale value that
        // must not reach the peer.
        HttpHeaders headers = new HttpHeaders();
        headers.set("x-test", "mine");
        headers.set("error_code", "stale");
        Map<String, Object> got = map(restClient.getForObject(headers, "/sapi/peer/get/{id}?q={q}", null, Map.class, "7", "v"));
        assertThat(got).containsEntry("port", String.valueOf(PEER_A.port())).containsEntry("method", "GET")
                .containsEntry("id", "7").containsEntry("q", "v").containsEntry("app-name", "zalmevel-framework");
        // The pre entry's URL begins with the service-name prefix rather than a host and port, and
        // the after entry holds the result map as text, which contains id=7.
        assertThat(HOOK_CALLS).anyMatch(c -> c.startsWith("pre|http://WEAVER-SUB-PREFIX-START-peer-a&REST"))
                .anyMatch(c -> c.startsWith("after|") && c.contains("id=7"));
        assertThat(got.get("x-test")).isEqualTo("from-hook");
        // With the error-code switches open, the caller's error_code header does not arrive at the
        // peer.
        assertThat(got.get("error_code")).isNull();

        // A map body arrives as JSON text, here {"a":1}; the PUT below shows a String body arrives
        // as given.
        Map<String, Object> posted = map(restClient.postForObject("/sapi/peer/post/1", Collections.singletonMap("a", 1), Map.class));
        assertThat(posted).containsEntry("method", "POST").containsEntry("body", "{\"a\":1}");
        Map<String, Object> put = restClient.putForObject("/sapi/peer/put/2", "{\"b\":2}",
                new ParameterizedTypeReference<Map<String, Object>>() { });
        assertThat(put).containsEntry("method", "PUT").containsEntry("body", "{\"b\":2}");
        assertThat(map(restClient.deleteForObject("/sapi/peer/delete/3", null, Map.class))).containsEntry("method", "DELETE");
        // OkHttp refuses a body on GET: the request goes without it
        assertThat(map(restClient.getForObject("/sapi/peer/get/4", Collections.singletonMap("a", 1), Map.class))).containsEntry("body", null);

        // No configured route matches /sapi/nobody, so the call fails with the service-name error
        // instead of reaching a peer.
        assertThatThrownBy(() -> restClient.getForObject("/sapi/nobody/1", null, Map.class))
                .isInstanceOf(RemoteException.class).hasMessageContaining("Unable to match service name");
        // weaver.rest.web.rest-path[/sapi/peer/slow/**]: read time-out 300 ms, no retry on time-out
        long start = System.currentTimeMillis();
        // The peer sleeps 2000 ms; the 1500 ms bound below is well under that sleep, so the call
        // cannot have waited for the answer.
        assertThatThrownBy(() -> restClient.getForObject("/sapi/peer/slow/1?sleep=2000", null, Map.class))
                .isInstanceOf(RemoteException.class).hasStackTraceContaining(SocketTimeoutException.class.getName());
        assertThat(System.currentTimeMillis() - start).isLessThan(1500);
    }

    @Test
    @Order(4)
    void loadBalancerClientListsAndChoosesByRpcKey() {
        // peer A publishes the example Dubbo service as a REST-RPC key; the pulled interface list holds it
        String echo = "com.zalmevel.application.dubbo.EchoService";
        // Lookup by interface, group and version finds only peer A, because peer B is not running
        // yet.
        assertThat(loadBalancerClient.getServerListByRpc(echo, "example", "1.0.0")).extracting(ServiceInstance::getPort)
                .containsExactly(PEER_A.port());
        assertThat(loadBalancerClient.chooseServerByRpc(echo, "example", "1.0.0", new MockClientHttpRequest(), new byte[0])
                .getPort()).isEqualTo(PEER_A.port());
        // Path lookup maps /sapi/peer/x/1 to peer-a through the route dataId and returns that
        // service's live instances.
        assertThat(loadBalancerClient.getServerListByPath("/sapi/peer/x/1", null, null)).extracting(ServiceInstance::getPort)
                .containsExactly(PEER_A.port());
        // The empty mock request has no x-pin header, so the pin rule lets every instance through
        // to the choice.
        assertThat(loadBalancerClient.chooseServerByPath("peer-a", new MockClientHttpRequest(), new byte[0]).getPort())
                .isEqualTo(PEER_A.port());
    }

    @Test
    @Order(4)
    void restRpcOverHessianToThePeerThatPublishesTheService() {
        // Monomer mode wires the monomer REST-RPC client.
        assertThat(restRpcClient).isInstanceOf(MonomerRestRpcClient.class);
        // Parameter types may be given as classes or as type names; the non-ASCII text checks that
        // the Hessian round trip keeps characters intact.
        assertThat((String) restRpcClient.invoke(echo("echo"), new Class<?>[]{String.class}, "你好, hessian")).isEqualTo("你好, hessian");
        // An exception thrown by the provider comes back as a RemoteException carrying the
        // provider's message.
        assertThatThrownBy(() -> restRpcClient.invoke(echo("fail"), new String[]{"java.lang.String"}, "provider says no"))
                .isInstanceOf(RemoteException.class).hasMessageContaining("provider says no");
        // No peer publishes the group nobody, so the call fails with the no-provider status code.
        RestRpcEntity unknown = RestRpcEntity.builder().service(EchoService.class.getName()).group("nobody").version("1.0.0")
                .methodName("echo").build();
        assertThatThrownBy(() -> restRpcClient.invoke(unknown, new Class<?>[]{String.class}, "x"))
                .isInstanceOf(RemoteException.class).hasMessageContaining("instance does not exist")
                .hasFieldOrPropertyWithValue("errorCode", SystemStatus.REST_NO_PROVIDER.code());

        // the deprecated handler route: JSON parameters in, the JSON result in a RemoteResponse
        RestRpcParams params = new RestRpcParams("example", "1.0.0", new Object[]{"hi"}, new String[]{"java.lang.String"}, null, null);
        params.setServiceName(EchoService.class.getName());
        params.setMethodName("echo");
        // The result is the JSON text of the return value, hence the quotes around hi.
        assertThat(restRpcClient.doInvoke(params)).isEqualTo("\"hi\"");
    }

    // Both rejections come from the zero-per-minute limits every peer carries: one keyed by the
    // REST-RPC path plus the md5 of the method name, the other by a plain path.
    @Test
    @Order(4)
    void overTheLimitThePeerAnswersEachCallerInItsProtocol() {
        // a REST-RPC caller reads the rejection as a Hessian fault
        assertThatThrownBy(() -> restRpcClient.invoke(echo("attachments"), new Class<?>[0]))
                .isInstanceOf(RemoteException.class).hasMessageContaining("weaver_token_Limit_performance");
        // a REST caller gets the JSON answer with the limit status
        assertThatThrownBy(() -> restClient.getForObject("/sapi/peer/limited/1", null, Map.class))
                .isInstanceOf(RemoteException.class).hasMessageContaining("503").hasMessageContaining("\"isLimit\":true");
    }

    @Test
    @Order(4)
    void innerDubboClientCallsTheLocalBeanOrRemoteFirstTheRestRpcProvider() {
        // Set on this thread's Dubbo context before the calls, and removed in the outer finally so
        // later tests on the same thread don't carry it.
        RpcContext.getContext().setAttachment("x-inner", "1");
        try {
            // weaver.forlocaltest.remoteFirst=true: through RestRpcClient, the attachments as headers
            RpcInvocation echo = invocation("echo", new Class<?>[]{String.class}, "inner");
            // With remote-first on, the call goes through RestRpcClient to peer A, and the
            // REST-RPC hook sees x-inner among the outgoing headers.
            assertThat(AbstractInnerDubboClient.doInnerInvoke(echo, String.class).getValue()).isEqualTo("inner");
            assertThat(RPC_HEADERS.get(RPC_HEADERS.size() - 1).getFirst("x-inner")).isEqualTo("1");

            // With remote-first off, the local EchoService bean answers: RPC_HEADERS doesn't grow,
            // yet the local attachments() still sees x-inner in the context.
            RestContextEnv.setFirstRemoteControl(false);
            // Baseline count, so each later check counts only the REST-RPC calls made after this
            // point.
            int calls = RPC_HEADERS.size();
            assertThat(map(AbstractInnerDubboClient.doInnerInvoke(invocation("attachments", new Class<?>[0]), Map.class)
                    .getValue())).containsEntry("x-inner", "1");
            assertThat(RPC_HEADERS).hasSize(calls);

            // a registered key whose bean is missing falls back to the REST-RPC provider
            String ref = RemoteRpcUtils.buildRpcKey("example/" + EchoService.class.getName() + "/1.0.0");
            // Saved so the finally block can put back the real bean name for later tests.
            String bean = System.getProperty(ref);
            System.setProperty(ref, "noSuchBean");
            try {
                assertThat(AbstractInnerDubboClient.doInnerInvoke(invocation("echo", new Class<?>[]{String.class}, "fallback"), String.class)
                        .getValue()).isEqualTo("fallback");
                assertThat(RPC_HEADERS).hasSize(calls + 1);
            } finally {
                System.setProperty(ref, bean);
            }
        } finally {
            // Restores remote-first for the tests that follow, even when an assertion above fails.
            RestContextEnv.setFirstRemoteControl(true);
            RpcContext.getContext().removeAttachment("x-inner");
        }
    }

    @Test
    @Order(5)
    void routesComeFromServicePathAndGatewaySettingsAndFollowChanges() {
        // Each path resolves through a different source: the service-path dataId, the gateway
        // routes, and the runtime custom route.
        assertThat(queryServiceClient.queryServiceNameByPath("/sapi/peer/x/1", null, null)).isEqualTo("peer-a");
        assertThat(queryServiceClient.queryServiceNameByPath("/sapi/gw/1", null, null)).isEqualTo("peer-gw");
        assertThat(queryServiceClient.queryServiceNameByPath("/sapi/rt/1", null, null)).isEqualTo("peer-rt");
        // of two services on one path, the lower configured order wins
        assertThat(queryServiceClient.queryServiceNameByPath("/sapi/ord/1", null, null)).isEqualTo("peer-o1");
        // peer-gw has a route but no instances, so the call fails at instance lookup.
        assertThatThrownBy(() -> restClient.getForObject("/sapi/gw/1", null, Map.class))
                .isInstanceOf(RemoteException.class).hasMessageContaining("[peer-gw] instance does not exist");

        // Before the refresh no route covers /sapi/later, so the lookup throws.
        assertThatThrownBy(() -> queryServiceClient.queryServiceNameByPath("/sapi/later/1", null, null))
                .isInstanceOf(RemoteException.class);
        // the bootstrap pushed its marker into the dataId; a changed dataId is re-read on refresh
        assertThat(LocalConfigCenter.read(PATH_EXT)).contains("weaver-custom-describe");
        // The rewrite keeps the peer-a line, so peer-a's routes survive the refresh.
        LocalConfigCenter.write(PATH_EXT, PATH_EXT_ROUTE, "weaver.service-path-ext.route.peer-later=/sapi/later/**");
        // The refresh re-reads the changed dataId; without it the new route would stay unseen.
        contextRefresher.refresh();
        assertThat(queryServiceClient.queryServiceNameByPath("/sapi/later/1", null, null)).isEqualTo("peer-later");
    }

    @Test
    @Order(6)
    void incomingRequestContextTravelsWithTheCall() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("tenantKey", "tenant1");
        headers.set("employeeId", "1024");
        headers.set("timeZone", "Asia/Shanghai");
        headers.set("rest-trace-id", "trace-in");
        Map<String, Object> got = map(http.exchange("/sapi/relay/9", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody());
        // Tenant, employee and time zone arrive unchanged at the far end, while the incoming
        // rest-trace-id is replaced by a numeric one.
        assertThat(got).containsEntry("id", "9").containsEntry("tenantKey", "tenant1").containsEntry("employeeId", "1024")
                .containsEntry("timeZone", "Asia/Shanghai");
        // each outgoing call gets its own trace id
        assertThat((String) got.get("rest-trace-id")).matches("\\d+");
    }

    @Test
    @Order(7)
    void externalRestClientLimitsByKey() {
        // The first call under ext-key at rate 0.5 runs its supplier; a second call right after
        // under the same key is rejected with RateLimiterException.
        assertThat(map(externalRestClient.execute("ext-key", 0.5,
                () -> restClient.getForObject("/sapi/peer/ext/1", null, Map.class)))).containsEntry("id", "1");
        assertThatThrownBy(() -> externalRestClient.execute("ext-key", 0.5, () -> "again"))
                .isInstanceOf(RateLimiterException.class);
        // Limits are kept per key, so other-key passes; this overload takes no rate.
        assertThat(externalRestClient.execute("other-key", () -> "ok")).isEqualTo("ok");
    }

    @Test
    @Order(8)
    void periodicPullFindsAPeerThatStartsLaterAndCallsSpreadRoundRobin() throws Exception {
        // B starts only now, so it must be found by the periodic pull of the addresses listed in
        // server-addr.
        PEER_B.start();
        long deadline = System.currentTimeMillis() + 30_000;
        Set<String> ports = new HashSet<>();
        // Polls every 200 ms for up to 30 seconds until both ports have answered; on timeout only
        // one port is present and the assertion below fails.
        while (ports.size() < 2 && System.currentTimeMillis() < deadline) {
            ports.add((String) restClient.getForObject("/sapi/peer/up/1", null, Map.class).get("port"));
            Thread.sleep(200);
        }
        assertThat(ports).containsExactlyInAnyOrder(String.valueOf(PEER_A.port()), String.valueOf(PEER_B.port()));

        List<String> served = new ArrayList<>();
        // Four calls over two instances: round robin alternates, so calls 0 and 1 differ and calls
        // 2 and 3 repeat them, e.g. A, B, A, B.
        for (int i = 0; i < 4; i++) {
            served.add((String) restClient.getForObject("/sapi/peer/rr/" + i, null, Map.class).get("port"));
        }
        assertThat(served.get(0)).isNotEqualTo(served.get(1));
        assertThat(served.subList(2, 4)).isEqualTo(served.subList(0, 2));

        HttpHeaders pin = new HttpHeaders();
        pin.set("x-pin", String.valueOf(PEER_B.port()));
        // With x-pin set to B's port, the pin rule narrows each call to B alone.
        for (int i = 0; i < 3; i++) {
            assertThat(map(restClient.getForObject(pin, "/sapi/peer/pin/" + i, null, Map.class)))
                    .containsEntry("port", String.valueOf(PEER_B.port()));
        }
    }

    @Test
    @Order(9)
    void balancerRetriesAFailedPeerAsConfigured() throws Exception {
        // keep peer B in the pulled list after it stops
        serviceDiscoveryProperties.getRestBeat().setEnabled(false);
        // After turning off the pull, waits 1500 ms, longer than the 1000 ms setting on the class,
        // so a pull already due has run and none can drop B once it stops.
        Thread.sleep(1500);
        // B is closed but stays in the pulled list, so calls keep being routed to it.
        PEER_B.close();
        // An attempt that lands on the stopped B is retried on A, so all four answers come from A.
        for (int i = 0; i < 4; i++) {
            assertThat(map(restClient.getForObject("/sapi/peer/retry/" + i, null, Map.class)))
                    .containsEntry("port", String.valueOf(PEER_A.port()));
        }
        // weaver.rest.web.rest-path[/sapi/peer/once/**]: one attempt, so the call that lands on peer B fails
        int failed = 0;
        // Round robin puts one of the two calls on each instance; the path's max-retry of 1 means
        // the call on B is not retried, with the refused connection as root cause.
        for (int i = 0; i < 2; i++) {
            try {
                restClient.getForObject("/sapi/peer/once/" + i, null, Map.class);
            } catch (RemoteException ex) {
                assertThat(ex).hasRootCauseInstanceOf(ConnectException.class);
                failed++;
            }
        }
        assertThat(failed).isEqualTo(1);
    }

    // The REST-RPC address of EchoService in group example, version 1.0.0, for the given method.
    private static RestRpcEntity echo(String method) {
        return RestRpcEntity.builder().service(EchoService.class.getName()).group("example").version("1.0.0").methodName(method).build();
    }

    private static RpcInvocation invocation(String method, Class<?>[] types, Object... args) {
        RpcInvocation invocation = new RpcInvocation(method, EchoService.class.getName(), null, types, args);
        // Unique name in group/interface:version form, by which the inner client finds the
        // service.
        invocation.setTargetServiceUniqueName("example/" + EchoService.class.getName() + ":1.0.0");
        return invocation;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object body) {
        // An unchecked cast only; nothing is converted.
        return (Map<String, Object>) body;
    }

    // Fails the test on any status but 200, then unwraps the result field of the JSON answer.
    private Object result(String path) {
        ResponseEntity<Map> response = http.getForEntity(path, Map.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        return response.getBody().get("result");
    }

    // Gives up after 100 polls of 100 ms, about 10 seconds, even if the state is still null; the
    // caller's assertion then fails.
    private static void awaitInit() throws InterruptedException {
        for (int i = 0; i < 100 && null == RestContextEnv.getInitContextState(); i++) {
            Thread.sleep(100);
        }
    }
}
