/*
 * Forks a Eureka server into a JVM of its own, then starts FrameworkApplication with the registry
 * set to eureka, service online on, and a free Dubbo port that also serves as the registry's rpc
 * port. The tests check three things: that the program registered itself with its ports and Dubbo
 * provider metadata, that the adapter's register, beat and deregister calls work on one service,
 * and that the program renews its own lease. Views through the client and the adapter refresh in
 * the background, so checks on them go through until(). Lease timestamps are read straight from
 * Eureka's REST API by lease().
 */
package com.zalmevel.framework.registrycenter;

import static com.zalmevel.framework.registrycenter.RegistryTestSupport.instance;
import static com.zalmevel.framework.registrycenter.RegistryTestSupport.ports;
import static com.zalmevel.framework.registrycenter.RegistryTestSupport.until;
import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.application.FrameworkApplication;
import com.zalmevel.application.LocalConfigCenter;
import com.zalmevel.application.dubbo.EchoService;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient.MetadataDubbo;
import com.zalmevel.framework.common.util.InetAddressUtils;
import com.zalmevel.framework.common.util.JsonUtils;
import com.zalmevel.framework.registrycenter.sdk.client.Instance;
import com.zalmevel.framework.registrycenter.sdk.client.RegistryCenterClient;
import com.zalmevel.framework.registrycenter.sdk.client.ServiceType;
import com.zalmevel.framework.registrycenter.sdk.inner.adapter.RegistryCenterAdapter;
import com.zalmevel.framework.registrycenter.sdk.inner.adapter.eureka.EurekaRegistryCenterAdapter;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.SocketUtils;

/**
 * The registry center on Eureka (a Eureka server in a JVM of its own, {@link EurekaServerLauncher}) and the service
 * online job (003) in the started program.
 */
class EurekaRegistryJobsTest {

    /** this registry type's adapter, for the calls RegistryCenterClient does not offer */
    private static final RegistryCenterAdapter ADAPTER = new EurekaRegistryCenterAdapter();

    /**
     * This is the forked server's process. stop() destroys it after the program's context is
     * closed.
     */
    private static Process eureka;
    private static String eurekaUrl;
    private static int serverPort;
    private static int dubboPort;
    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        int eurekaPort = SocketUtils.findAvailableTcpPort();
        eureka = EurekaServerLauncher.fork(eurekaPort);
        // The URL ends in /eureka/, and lease() appends apps/{app}/{id} to it.
        eurekaUrl = "http://127.0.0.1:" + eurekaPort + "/eureka/";
        serverPort = SocketUtils.findAvailableTcpPort();
        dubboPort = SocketUtils.findAvailableTcpPort();
        // These settings must be given before the application is built below, because the program
        // reads them at start.
        LocalConfigCenter.enable("weaver.framework.registrycenter.type=eureka",
                "weaver.framework.registrycenter.address=" + eurekaUrl,
                // the adapter's Eureka client fetches the registry every second and registers nothing of its own
                "eureka.client.refresh.interval=1", "eureka.registration.enabled=false",
                "weaver.framework.service.online=true",
                "example.dubbo.port=" + dubboPort, "weaver.framework.registrycenter.rpcport=" + dubboPort);
        // The same serverPort is expected below as the port of the registered instance.
        context = new SpringApplicationBuilder(FrameworkApplication.class).run("--server.port=" + serverPort);
    }

    @AfterAll
    static void stop() {
        // context stays null if startup threw. The guard lets the Eureka process still be
        // destroyed in that case.
        if (context != null) {
            context.close();
        }
        eureka.destroy();
    }

    @Test
    void serviceOnlinePutsThisProgramIntoTheRegistryWithItsPorts() throws Exception {
        // The predicate always passes, so until() retries only while get(0) throws on an empty
        // list, and returns the first instance once one shows up.
        Instance self = until(() -> RegistryCenterClient.getInstances("zalmevel-framework").get(0), it -> true);
        // The registered IP is the first non-loopback address, not 127.0.0.1.
        assertThat(self.getIp()).isEqualTo(InetAddressUtils.findFirstNonLoopbackAddress().getHostAddress());
        assertThat(self.getPort()).isEqualTo(serverPort);
        // The rpc port is the Dubbo port, passed as weaver.framework.registrycenter.rpcport.
        assertThat(self.getRpcPort()).isEqualTo(dubboPort);
        // this program's Dubbo providers, for consumers that take them from the instance
        String md5 = MetadataDubboClient.getMd5OfServiceKey("example/" + EchoService.class.getName() + ":1.0.0");
        // The "dubbos" metadata value is a JSON map keyed by that md5, so containsKey shows the
        // echo provider is listed.
        assertThat(JsonUtils.parseMap(self.getMetadataValue("dubbos"), MetadataDubbo.class)).containsKey(md5);
    }

    @Test
    void registryClientRegistersBeatsAndDeregistersInstancesOfOneService() throws Exception {
        // instance() adds zone=z1 metadata and sets the Dubbo port equal to the given port.
        Instance a = instance("registry-demo", "127.0.0.1", 7001);
        ADAPTER.registerInstance(a);
        ADAPTER.registerInstance(instance("registry-demo", "127.0.0.1", 7002));
        // This service id starts with "providers:", so it should be listed as a Dubbo provider and
        // not as a service.
        ADAPTER.registerInstance(instance("providers:com.x.Demo:1.0.0:g", "127.0.0.1", 7003));
        // Only the two registry-demo instances count; the provider at 7003 has a different service
        // id.
        until(() -> ports(RegistryCenterClient.getInstances("registry-demo")), it -> it.size() == 2);
        assertThat(RegistryCenterClient.getInstances("registry-demo")).allSatisfy(it -> {
            assertThat(it.getServiceType()).isEqualTo(ServiceType.SERVICE);
            assertThat(it.getMetadata()).containsEntry("zone", "z1");
        });
        // Eureka names services in capitals; a Dubbo interface's name starts with its category
        until(() -> ADAPTER.getServices(ServiceType.PROVIDER), it -> !it.isEmpty());
        // SERVICE lists REGISTRY-DEMO in capitals and contains no name that ServiceType counts as
        // a provider.
        assertThat(ADAPTER.getServices(ServiceType.SERVICE)).contains("REGISTRY-DEMO").noneMatch(ServiceType::isProvider);
        assertThat(ADAPTER.getServices(ServiceType.PROVIDER)).containsExactly("PROVIDERS:COM.X.DEMO:1.0.0:G");
        // Only port 7003 sits among provider instances.
        assertThat(ports(ADAPTER.getInstances(ServiceType.PROVIDER))).containsExactly(7003);

        // a beat renews the lease of the registered instance
        long renewal = lease("REGISTRY-DEMO", "127.0.0.1:registry-demo:7001").getLongValue("lastRenewalTimestamp");
        ADAPTER.sendBeat(a);
        // The renewal time must be strictly later than the one read before the beat.
        assertThat(lease("REGISTRY-DEMO", "127.0.0.1:registry-demo:7001").getLongValue("lastRenewalTimestamp")).isGreaterThan(renewal);

        ADAPTER.deregisterInstance(a);
        // The predicate is List.equals, so this waits until the list is exactly [7002] after the
        // deregister.
        until(() -> ports(RegistryCenterClient.getInstances("registry-demo")), Collections.singletonList(7002)::equals);
    }

    @Test
    void theProgramRenewsItsOwnLeaseWhileItRuns() throws Exception {
        // The instance is read through the client only to get its instanceId metadata for the
        // lease lookup.
        Instance self = until(() -> RegistryCenterClient.getInstances("zalmevel-framework").get(0), it -> true);
        // a registration stamps its renewal with its own time; the program beats every 30 s (Eureka's default)
        long deadline = System.currentTimeMillis() + 40_000;
        JSONObject lease;
        // The loop polls every 500 ms while the renewal still equals the registration time, and
        // stops at the deadline.
        while ((lease = lease("ZALMEVEL-FRAMEWORK", self.getMetadataValue("instanceId"))).getLongValue("lastRenewalTimestamp")
                == lease.getLongValue("registrationTimestamp") && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        // When the deadline passes with no renewal, this assertion fails with the equal
        // timestamps.
        assertThat(lease.getLongValue("lastRenewalTimestamp")).isGreaterThan(lease.getLongValue("registrationTimestamp"));
    }

    /**
     * Returns the leaseInfo object of one instance, as Eureka reports it in
     * apps/{app}/{instanceId}.
     */
    private static JSONObject lease(String app, String instanceId) {
        HttpHeaders headers = new HttpHeaders();
        // JSON is requested so that the fastjson parser below can read the answer.
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        String body = new TestRestTemplate().exchange(eurekaUrl + "apps/" + app + "/" + instanceId,
                HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
        return JSON.parseObject(body).getJSONObject("instance").getJSONObject("leaseInfo");
    }
}
