package com.zalmevel.application;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalmevel.application.dubbo.EchoService;
import com.zalmevel.support.PeerEndpoints;
import com.zalmevel.support.PeerProcess;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient.MetadataDubbo;
import com.zalmevel.framework.remote.client.entity.RestRpcEntity;
import com.zalmevel.framework.remote.client.path.MicroservicesRestClient;
import com.zalmevel.framework.remote.client.rest.RestClient;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.remote.client.rpc.MicroservicesRestRpcClient;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.interceptor.HttpContextHolder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.dubbo.rpc.RpcContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Remote calls in microservices mode (weaver.framework.registrycenter.enabled=true) with the JSON-RPC protocol
 * (weaver.rest.protocol=HTTP): a path reaches an instance that Spring Cloud's DiscoveryClient lists (the simple
 * discovery client's settings name peer A, another instance of this program, see PeerProcess, and this program
 * itself); REST-RPC calls reach this program's servlet; in-JVM path calls are on.
 */
@DirtiesContext
@SpringBootTest(classes = {FrameworkApplication.class, PeerEndpoints.class, RemoteMicroservicesJobsTest.EarlyCall.class},
        webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"weaver.framework.registrycenter.enabled=true",
                "weaver.service-path-ext.route.peer-a=/sapi/peer/ms/**",
                "weaver.service-path-ext.route.zalmevel-framework=/sapi/peer/self/**",
                "weaver.rest.protocol=HTTP",
                "weaver.framework.rest.inJvm.path.enabled=true",
                "weaver.framework.rest.rpc.local-mode=true"})
class RemoteMicroservicesJobsTest {

    static final PeerProcess PEER_A = new PeerProcess("--spring.application.name=peer-a",
            "--spring.main.sources=" + PeerEndpoints.class.getName());

    static final int PORT = PeerProcess.freePort();

    static final String ECHO = EchoService.class.getName();

    static {
        // a local-scope provider of the example interface (what 004 writes for <dubbo:service scope="local">)
        System.setProperty("rpcservice.local/" + ECHO + "/1.0.0.ref", "echoServiceImpl");
        System.setProperty("rpcservice.local/" + ECHO + "/1.0.0.scope", "local");
    }

    /** the init state and the answer of a RestClient call made during the start, right after RemoteBootstrap began */
    static final List<Object> EARLY_CALL = new CopyOnWriteArrayList<>();

    static class EarlyCall {
        /** on the start's refresh event, next after RemoteServiceApplicationListener (order MIN_VALUE) */
        @Bean
        SmartApplicationListener earlyCallListener(ApplicationContext context, @Lazy RestClient restClient) {
            return new SmartApplicationListener() {
                @Override
                public boolean supportsEventType(Class<? extends ApplicationEvent> type) {
                    return ContextRefreshedEvent.class.isAssignableFrom(type);
                }

                @Override
                public void onApplicationEvent(ApplicationEvent event) {
                    if (((ContextRefreshedEvent) event).getApplicationContext() == context && EARLY_CALL.isEmpty()) {
                        EARLY_CALL.add(String.valueOf(RestContextEnv.getInitContextState()));
                        EARLY_CALL.add(restClient.getForObject("/sapi/peer/ms/0", null, Map.class).get("port"));
                    }
                }

                @Override
                public int getOrder() {
                    return Integer.MIN_VALUE + 1;
                }
            };
        }
    }

    @DynamicPropertySource
    static void peer(DynamicPropertyRegistry registry) throws Exception {
        PEER_A.start();
        registry.add("server.port", () -> PORT);
        registry.add("spring.cloud.discovery.client.simple.instances.peer-a[0].uri", () -> "http://" + PEER_A.address());
        registry.add("spring.cloud.discovery.client.simple.instances.zalmevel-framework[0].uri", () -> "http://127.0.0.1:" + PORT);
    }

    @AfterAll
    static void stopPeer() throws InterruptedException {
        PEER_A.close();
    }

    @Autowired
    private RestClient restClient;

    @Autowired
    private RestRpcClient restRpcClient;

    @Autowired
    private TestRestTemplate http;

    @Autowired
    private ApplicationContext context;

    @Test
    void restClientReachesAnInstanceTheDiscoveryClientLists() {
        assertThat(restClient).isInstanceOf(MicroservicesRestClient.class);
        assertThat(restClient.getForObject("/sapi/peer/ms/{id}", null, Map.class, "1"))
                .containsEntry("port", String.valueOf(PEER_A.port())).containsEntry("id", "1");
        // a call made before RemoteBootstrap ended waited for it (RemoteLock), then took the routes it parsed
        assertThat(EARLY_CALL).containsExactly("null", String.valueOf(PEER_A.port()));
    }

    @Test
    void restRpcOverJsonRpcToTheProviderTheMetadataNames() {
        // weaver.rest.protocol=HTTP registers the json-rpc protocol instead of the default hessian one
        assertThat(context.containsBean("frameworkRpcHttp")).isTrue();
        assertThat(context.containsBean("frameworkRpcHessian")).isFalse();
        assertThat(restRpcClient).isInstanceOf(MicroservicesRestRpcClient.class);

        // 004's metadata names this program as the provider; the discovery client gives its address
        RpcContext.getContext().setAttachment("x-caller", "1");
        assertThat((String) restRpcClient.invoke(echo("echo"), new Class<?>[]{String.class}, "你好, json-rpc")).isEqualTo("你好, json-rpc");
        // the provider answered over HTTP, in its own thread: none of the caller's attachments
        Map<String, String> attachments = restRpcClient.invoke(echo("attachments"), new String[0]);
        assertThat(attachments).doesNotContainKey("x-caller");
        assertThatThrownBy(() -> restRpcClient.invoke(echo("fail"), new String[]{"java.lang.String"}, "provider says no"))
                .isInstanceOf(RemoteException.class).hasMessageContaining("provider says no");
        RestRpcEntity unknown = RestRpcEntity.builder().service(ECHO).group("nobody").version("1.0.0").methodName("echo").build();
        assertThatThrownBy(() -> restRpcClient.invoke(unknown, new Class<?>[]{String.class}, "x"))
                .isInstanceOf(RemoteException.class).hasMessageContaining("Unable to find service name based on interface");
    }

    @Test
    void restRpcOfALocalServiceGoesStraightToTheBean() {
        // another app is named as its provider; the service is local here, so the call never leaves the thread
        MetadataDubboClient.addMetadataDubboProviders("local-app", Collections.singletonList(MetadataDubbo.builder()
                .serviceName("local-app").md5(MetadataDubboClient.getMd5OfServiceKey("local/" + ECHO + ":1.0.0"))
                .interfaceName(ECHO).group("local").version("1.0.0").build()));
        RpcContext.getContext().setAttachment("x-caller", "1");
        RestRpcEntity local = RestRpcEntity.builder().service(ECHO).group("local").version("1.0.0").methodName("attachments").build();
        Map<String, String> got = restRpcClient.invoke(local, new Class<?>[0]);
        assertThat(got).containsEntry("x-caller", "1");
    }

    @Test
    void restClientCallOfAPathThisProgramServesIsAnsweredInJvm() {
        Map<?, ?> inJvm = restClient.getForObject("/sapi/peer/self/{id}?q={q}", null, Map.class, "3", "v");
        Map<?, ?> overHttp = http.getForObject("/sapi/peer/self/3?q=v", Map.class);
        // same answer, but from the calling thread: no socket
        assertThat(inJvm.get("thread")).isEqualTo((int) Thread.currentThread().getId());
        assertThat(overHttp.get("thread")).isNotEqualTo((int) Thread.currentThread().getId());
        for (String key : new String[]{"port", "method", "id", "q", "body"}) {
            assertThat(inJvm.get(key)).as(key).isEqualTo(overHttp.get(key));
        }
        assertThat(restClient.postForObject("/sapi/peer/self/4", Collections.singletonMap("a", 1), Map.class))
                .containsEntry("method", "POST").containsEntry("body", "{\"a\":1}").containsEntry("app-name", "zalmevel-framework");
        // multipart/form-data: fields arrive as parameters, files as parts
        HttpHeaders multipart = new HttpHeaders();
        multipart.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("q", "from-form");
        form.add("file", new ByteArrayResource("x".getBytes()) {
            @Override
            public String getFilename() {
                return "x.txt";
            }
        });
        assertThat(restClient.postForObject(multipart, "/sapi/peer/self/6", form, Map.class)).containsEntry("q", "from-form")
                .containsEntry("thread", (int) Thread.currentThread().getId());
        // a request the controller refuses: the status it gets over HTTP comes back as the error code
        int status = http.getForEntity("/sapi/peer/self/5?sleep=x", String.class).getStatusCodeValue();
        assertThat(status).isEqualTo(400);
        assertThatThrownBy(() -> restClient.getForObject("/sapi/peer/self/5?sleep=x", null, Map.class))
                .isInstanceOf(RemoteException.class).hasFieldOrPropertyWithValue("errorCode", "400");
    }

    @Test
    void inJvmCallsLeaveTheServingRequestsContextAsItWas() {
        // the context of the request being served, as HttpContextInterceptor puts it
        MockHttpServletRequest serving = new MockHttpServletRequest();
        serving.addHeader("tenantKey", "t1");
        serving.addHeader("employeeId", "e1");
        serving.addHeader("timeZone", "Asia/Tokyo");
        HttpContextHolder.INSTANCE.putRequestHeaders(serving);
        try {
            restClient.getForObject("/sapi/peer/self/7", null, Map.class);
            assertThat(restClient.getForObject("/sapi/peer/self/8", null, Map.class)).containsEntry("tenantKey", "t1")
                    .containsEntry("employeeId", "e1").containsEntry("timeZone", "Asia/Tokyo");
            // the error text names the failed call's trace id
            assertThatThrownBy(() -> restClient.getForObject("/sapi/peer/self/5?sleep=x", null, Map.class))
                    .hasMessageContaining("Consumer[").hasMessageNotContaining("Consumer[null]");
        } finally {
            HttpContextHolder.INSTANCE.removeRequestHeaders();
        }
    }

    private static RestRpcEntity echo(String method) {
        return RestRpcEntity.builder().service(ECHO).group("example").version("1.0.0").methodName(method).build();
    }
}
