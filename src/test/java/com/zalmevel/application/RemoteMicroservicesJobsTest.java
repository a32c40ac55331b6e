package com.zalmevel.application;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalmevel.application.support.PeerEndpoints;
import com.zalmevel.application.support.PeerProcess;
import com.zalmevel.framework.remote.client.path.MicroservicesRestClient;
import com.zalmevel.framework.remote.client.rest.RestClient;
import com.zalmevel.framework.remote.client.rest.RestProvider;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * RestClient in microservices mode (weaver.framework.registrycenter.enabled=true): a path reaches an instance
 * that Spring Cloud's DiscoveryClient lists (the simple discovery client's settings name peer A, another
 * instance of this program, see PeerProcess).
 */
@DirtiesContext
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"weaver.framework.registrycenter.enabled=true",
                "weaver.service-path-ext.route.peer-a=/sapi/peer/**",
                "weaver.rest.protocol=HTTP"})
class RemoteMicroservicesJobsTest {

    static final PeerProcess PEER_A = new PeerProcess("--spring.application.name=peer-a",
            "--spring.main.sources=" + PeerEndpoints.class.getName());

    @DynamicPropertySource
    static void peer(DynamicPropertyRegistry registry) throws Exception {
        PEER_A.start();
        registry.add("spring.cloud.discovery.client.simple.instances.peer-a[0].uri", () -> "http://" + PEER_A.address());
    }

    @AfterAll
    static void stopPeer() throws InterruptedException {
        PEER_A.close();
    }

    @Autowired
    private RestClient restClient;

    @Autowired
    private ApplicationContext context;

    @Test
    void restClientReachesAnInstanceTheDiscoveryClientLists() {
        assertThat(restClient).isInstanceOf(MicroservicesRestClient.class);
        assertThat(restClient.getForObject("/sapi/peer/ms/{id}", null, Map.class, "1"))
                .containsEntry("port", String.valueOf(PEER_A.port())).containsEntry("id", "1");
        assertThat(RestProvider.getRestClient()).isSameAs(restClient);
    }

    @Test
    void restRpcProtocolFollowsTheSetting() {
        // weaver.rest.protocol=HTTP registers the json-rpc protocol instead of the default hessian one
        assertThat(context.containsBean("frameworkRpcHttp")).isTrue();
        assertThat(context.containsBean("frameworkRpcHessian")).isFalse();
    }
}
