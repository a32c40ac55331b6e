/*
 * Starts the whole application on a random port and checks, through real calls, the jobs that run
 * inside it: RPC attachments added on the way to a Dubbo provider, the language header of HTTP
 * requests, MyBatis settings, and background warm-up of listed beans. TestRoutes joins the
 * context, adding a route that reports LangContext and a lazy bean that records in WARMED_BY the
 * thread creating it. The class properties supply the token and MyBatis values that the tests
 * expect to read back.
 */
package com.zalmevel.framework;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalmevel.application.FrameworkApplication;
import com.zalmevel.application.dubbo.EchoService;
import com.zalmevel.common.base.inherit.InheritThreadLocalContainer;
import com.zalmevel.framework.lang.LangContext;
import com.zalmevel.framework.log4j2.container.MainThreadTagContainer;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.dubbo.rpc.RpcContext;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The program started from its own main class (it answers HTTP, the example Dubbo service round-trips on loopback) and
 * the jobs of the base parts (007 context propagation and language header, 016 MyBatis settings, 018 warm-up).
 * Dubbo 2.7 keeps one bootstrap per JVM, so each context test class closes its context (DirtiesContext) before the next starts.
 */
@DirtiesContext
@SpringBootTest(classes = {FrameworkApplication.class, BaseJobsTest.TestRoutes.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"weaver.security.rpc.token=t0k",
                "weaver.framework.optimizer.mybatis.load-mapper.enabled=true",
                "weaver.framework.optimizer.mybatis.like-file=Mapper.xml",
                "weaver.framework.optimizer.mybatis.refresh-time=5000"})
class BaseJobsTest {

    /** the thread that created the lazy bean the warm-up list names */
    static final CompletableFuture<Thread> WARMED_BY = new CompletableFuture<>();

    /** test-only route to observe LangContext during a request, and a lazy bean named in 018's warm-up list */
    @RestController
    static class TestRoutes {
        @GetMapping("/test/lang")
        String lang() {
            return String.valueOf(LangContext.getLangType());
        }

        /**
         * Being lazy, the bean is not created during start-up unless something looks it up. Its
         * first creation completes WARMED_BY with the creating thread.
         */
        @Bean("tableNeedAuditHandlerImpl")
        @Lazy
        Object warmedBean() {
            WARMED_BY.complete(Thread.currentThread());
            return new Object();
        }
    }

    @Autowired
    private EchoService echoService;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void rpcTransmissionFilterCarriesTenantEmployeeLangAndTokenToProvider() {
        // The tenant key is set as TenantA but is expected to arrive as tenanta, so it is
        // lower-cased on the way.
        TenantRpcContext.setTargetTenantKey("TenantA");
        TenantRpcContext.setTargetEmployeeId("1024");
        LangContext.setLangType("en_US");
        try {
            // As the assertions read it, the echo service returns the attachments that arrived
            // with the call on the provider side.
            Map<String, String> received = echoService.attachments();
            assertThat(RpcContext.getContext().getRemoteAddressString()).startsWith("127.0.0.1:");
            assertThat(received).containsEntry("tenantKey", "tenanta").containsEntry("employeeId", "1024")
                    .containsEntry(LangContext.RPC_LANG, "en_US").containsEntry("security_inner_api_token", "t0k");
        } finally {
            // Every thread-local the call could have filled is cleared, so the JUnit thread
            // carries no tenant, job, language or RPC state into later tests.
            TenantRpcContext.removeFrameworkTenantKey();
            TenantRpcContext.removeFrameworkEmployeeId();
            TenantRpcContext.removeTargetEmployeeId();
            MainThreadTagContainer.jobKeyThreadContext.remove();
            InheritThreadLocalContainer.remove();
            LangContext.removeLangType();
            RpcContext.removeContext();
        }
    }

    @Test
    void langHeaderReachesLangContextForTheRequest() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Langtype", "zh_CN");
        assertThat(rest.exchange("/test/lang", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody()).isEqualTo("zh_CN");
        // Without the header, the route returns the text null, showing that the language of the
        // previous request did not carry over to this one.
        assertThat(rest.getForObject("/test/lang", String.class)).isEqualTo("null");
    }

    @Test
    void mybatisSettingsReachMybatisExtEnv() throws Exception {
        // The expected values mirror the class properties: the enabled flag, the like-file name,
        // and the refresh time, which comes back boxed as a long.
        assertThat(extEnv("isDynamicsLoadMapperEnabled")).isEqualTo(true);
        assertThat(extEnv("getLikeFileName")).isEqualTo("Mapper.xml");
        assertThat(extEnv("getRefreshTime")).isEqualTo(5000L);
    }

    /** MybatisExtEnv is package-private */
    private static Object extEnv(String getter) throws Exception {
        // getMethod finds the public static getters. setAccessible lets the call pass the
        // non-public class, and invoke(null) works because no instance is needed.
        Method method = Class.forName("com.zalmevel.framework.mybatis.MybatisExtEnv").getMethod(getter);
        method.setAccessible(true);
        return method.invoke(null);
    }

    @Test
    void warmUpLooksUpListedBeansInTheBackgroundAfterReady() throws Exception {
        // Waits up to 10 s for the warm-up to create the lazy bean; a timeout throws and fails the
        // test.
        Thread warmer = WARMED_BY.get(10, TimeUnit.SECONDS);
        assertThat(warmer).isNotSameAs(Thread.currentThread());
        // Thread-N is the default name Java gives a plain new Thread. So the bean was built on a
        // separately started thread, not on the test thread or a named pool thread.
        assertThat(warmer.getName()).startsWith("Thread-");
    }
}
