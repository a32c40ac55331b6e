/*
 * Starts a curator-test ZooKeeper, then FrameworkApplication in instance register mode with
 * service online off, plus a Dubbo consumer of EchoService from an XML file. Before start, the
 * metadata file declares that echo-peer provides EchoService in group example at version 1.0.0.
 * The ordered tests follow the consumer from no providers, through both hosts found once this
 * program and the peer register, to the address listener's filtering by type and the monitor route
 * that lists the registry listeners. The helpers find the EchoService subscription in the weaver
 * spring-cloud registry's listener map, which holds the directory and the consumer URL.
 */
package com.zalmevel.framework.registrycenter;

import static com.zalmevel.framework.registrycenter.RegistryTestSupport.instance;
import static com.zalmevel.framework.registrycenter.RegistryTestSupport.ports;
import static com.zalmevel.framework.registrycenter.RegistryTestSupport.until;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.application.FrameworkApplication;
import com.zalmevel.application.LocalConfigCenter;
import com.zalmevel.application.dubbo.EchoService;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient.MetadataDubbo;
import com.zalmevel.framework.registrycenter.sdk.client.Instance;
import com.zalmevel.framework.registrycenter.sdk.client.RegistryCenterClient;
import com.zalmevel.framework.registrycenter.sdk.client.ServiceType;
import com.zalmevel.framework.registrycenter.sdk.inner.adapter.RegistryCenterAdapter;
import com.zalmevel.framework.registrycenter.sdk.inner.adapter.zookeeper.ZookeeperRegistryCenterAdapter;
import com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.ServiceManageUtil;
import com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.WeaverSpringCloudRegistryFactory;
import com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.addresslistener.SpringCloudAddressListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.curator.test.TestingServer;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.registry.AddressListener;
import org.apache.dubbo.registry.NotifyListener;
import org.apache.dubbo.registry.integration.RegistryDirectory;
import org.apache.dubbo.rpc.RpcException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ImportResource;
import org.springframework.util.SocketUtils;

/**
 * The registry center on ZooKeeper (curator-test's TestingServer) and Dubbo over the weaver-spring-cloud registry
 * (register mode instance), in the started program. Another app, echo-peer, provides the example interface too
 * (config-center metadata); its instance registers later, at the program's Dubbo port under the name localhost.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZookeeperRegistryJobsTest {

    /** this registry type's adapter, for the calls RegistryCenterClient does not offer */
    private static final RegistryCenterAdapter ADAPTER = new ZookeeperRegistryCenterAdapter();

    /**
     * The same name is used in the metadata file and in the peer instance registered later.
     */
    private static final String PEER = "echo-peer";
    private static TestingServer zookeeper;
    private static ConfigurableApplicationContext context;
    private static int dubboPort;

    /** a consumer of the example service through the default registry */
    @ImportResource("classpath:registry-reference-dubbo.xml")
    static class RegistryReference {
    }

    @BeforeAll
    static void start() throws Exception {
        // true starts the server at once, so getConnectString() is ready below.
        zookeeper = new TestingServer(true);
        dubboPort = SocketUtils.findAvailableTcpPort();
        // With service online false the program does not register itself at start. The first
        // ordered test puts it online by hand.
        LocalConfigCenter.enable("weaver.framework.registrycenter.type=zookeeper",
                "weaver.framework.registrycenter.address=" + zookeeper.getConnectString(),
                "weaver.framework.registrycenter.registermode=instance",
                "weaver.framework.service.name.lookup.interval=1",
                "weaver.framework.service.online=false",
                "example.dubbo.port=" + dubboPort);
        // This describes the peer's EchoService provider with the same group and version as the
        // example service.
        MetadataDubbo peer = MetadataDubbo.builder().serviceName(PEER).interfaceName(EchoService.class.getName())
                .group("example").version("1.0.0").build();
        // The md5 is taken from the service key, the same way as for the program's own providers.
        peer.setMd5(MetadataDubboClient.getMd5OfServiceKey(peer.getServiceKey()));
        // This is written before the context starts, so the program sees echo-peer as a provider
        // of the interface.
        LocalConfigCenter.write("weaver-metadata-dubbo-provider-simple.properties",
                PEER + "=" + JSON.toJSONString(Arrays.asList(peer.toRequireMap())));
        // RegistryReference adds the consumer bean from the XML file. Port 0 is read back later
        // from local.server.port.
        context = new SpringApplicationBuilder(FrameworkApplication.class, RegistryReference.class).run("--server.port=0");
    }

    @AfterAll
    static void stop() throws Exception {
        // The program closes first, while ZooKeeper is still reachable.
        context.close();
        zookeeper.close();
    }

    @Test
    void registryClientRegistersBeatsAndDeregistersInstancesOfOneService() {
        Instance a = instance("registry-demo", "127.0.0.1", 7001);
        Instance b = instance("registry-demo", "127.0.0.1", 7002);
        ADAPTER.registerInstance(a);
        ADAPTER.registerInstance(b);
        // b is registered twice, and the next check still lists 7002 once.
        ADAPTER.registerInstance(b);
        // Reads here need no until() and are checked at once.
        assertThat(ports(RegistryCenterClient.getInstances("registry-demo"))).containsExactlyInAnyOrder(7001, 7002);
        assertThat(RegistryCenterClient.getInstances("registry-demo")).allSatisfy(it -> {
            assertThat(it.getServiceType()).isEqualTo(ServiceType.SERVICE);
            // The register call adds instance_status=UP next to the given metadata.
            assertThat(it.getMetadata()).containsEntry("zone", "z1").containsEntry("instance_status", "UP");
        });
        // ZooKeeper lists services as their node paths
        assertThat(ADAPTER.getServices(ServiceType.SERVICE)).contains("/services/registry-demo");
        // getInstances(SERVICE) returns instances of every service, so this narrows them to
        // registry-demo.
        assertThat(ports(ADAPTER.getInstances(ServiceType.SERVICE).stream()
                .filter(it -> "registry-demo".equals(it.getServiceId())).collect(Collectors.toList()))).containsExactlyInAnyOrder(7001, 7002);

        ADAPTER.deregisterInstance(a);
        assertThat(ports(RegistryCenterClient.getInstances("registry-demo"))).containsExactly(7002);
        // a beat registers an instance that is gone, and leaves a present one as it is
        ADAPTER.sendBeat(a);
        // b is still present, so this beat leaves it unchanged.
        ADAPTER.sendBeat(b);
        assertThat(ports(RegistryCenterClient.getInstances("registry-demo"))).containsExactlyInAnyOrder(7001, 7002);
    }

    @Test
    @Order(1)
    void dubboReferenceFindsProvidersThroughMetadataAndRegistryOnceTheyRegister() throws Exception {
        // The bean name comes from registry-reference-dubbo.xml.
        EchoService echo = context.getBean("registryEchoService", EchoService.class);
        // No provider is registered yet, so the call fails with an RpcException.
        assertThatThrownBy(() -> echo.echo("early")).isInstanceOf(RpcException.class);

        // this program goes online (instance with its Dubbo providers as metadata); the peer registers without them
        RegistryCenterClient.serviceRouteOnline(instance(null, "127.0.0.1", dubboPort));
        // The peer's instance uses this program's Dubbo port under the host name localhost, so a
        // call through it reaches the same provider.
        ADAPTER.registerInstance(instance(PEER, "localhost", dubboPort));

        // DubboCloudSubscribeServiceRunner subscribes again every second
        assertThat(until(() -> echo.echo("hi"), "hi"::equals)).isEqualTo("hi");
        // The directory holds one invoker per address, one for each host.
        assertThat(hosts(directory().getUrlInvokerMap().keySet())).containsExactlyInAnyOrder("127.0.0.1", "localhost");
    }

    @Test
    @Order(2)
    void addressListenerKeepsTheAddressesOfItsType() {
        URL consumerUrl = consumerUrl();
        // The URLs are looked up by the service names of the consumer URL, which gives one per
        // registered host.
        List<URL> addresses = ServiceManageUtil.getExportedURLs(consumerUrl, ServiceManageUtil.getServiceNames(consumerUrl));
        assertThat(hosts(addresses)).containsExactlyInAnyOrder("127.0.0.1", "localhost");
        // This picks SpringCloudAddressListener among the listeners activated for the consumer
        // URL. get() throws if it is not there.
        AddressListener listener = ExtensionLoader.getExtensionLoader(AddressListener.class)
                .getActivateExtension(consumerUrl, (String[]) null).stream()
                .filter(SpringCloudAddressListener.class::isInstance).findFirst().get();
        // The type is read from a system property; finally clears it so no later test sees it.
        try {
            // local: both apps' instances with the config-center metadata; remote: instances carrying their own metadata
            System.setProperty("weaver.framework.addresslistener.type", "local");
            assertThat(hosts(listener.notify(addresses, consumerUrl, directory()))).containsExactlyInAnyOrder("127.0.0.1", "localhost");
            System.setProperty("weaver.framework.addresslistener.type", "remote");
            // Only this program's instance carries its own provider metadata, so remote keeps just
            // 127.0.0.1.
            assertThat(hosts(listener.notify(addresses, consumerUrl, directory()))).containsExactly("127.0.0.1");
            System.setProperty("weaver.framework.addresslistener.type", "all");
            // all gives the same result as remote here.
            assertThat(hosts(listener.notify(addresses, consumerUrl, directory()))).containsExactly("127.0.0.1");
        } finally {
            System.clearProperty("weaver.framework.addresslistener.type");
        }
    }

    @Test
    @Order(3)
    void monitorRouteShowsTheRegistryListeners() {
        // local.server.port holds the real port picked for --server.port=0.
        String url = "http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port")
                + "/sapi/framework/monitor/springCloudRegistry/json";
        // The route answers a JSON array, and the first entry is the registry monitor.
        JSONObject result = JSON.parseArray(new TestRestTemplate().getForObject(url, String.class)).getJSONObject(0);
        assertThat(result.getString("title")).isEqualTo("SpringCloudRegistryMonitor(weaver-framework-spring-cloud-subscribe.properties)");
        assertThat(result.getJSONArray("body").toJavaList(String.class)).anyMatch(line -> line.startsWith("[notifyListener]="))
                .anyMatch(line -> line.startsWith("[consumerUrl]=consumer://") && line.contains(EchoService.class.getName()));
    }

    /**
     * Returns the first listener whose subscribed URL is for EchoService. get() throws if the
     * consumer has not subscribed.
     */
    private static Map.Entry<NotifyListener, URL> subscription() {
        return WeaverSpringCloudRegistryFactory.getSpringCloudRegistry().getNotifyListeners().entrySet().stream()
                .filter(it -> EchoService.class.getName().equals(it.getValue().getServiceInterface())).findFirst().get();
    }

    private static RegistryDirectory<?> directory() {
        // The listener registered for the subscription is the reference's RegistryDirectory, which
        // holds the invoker map.
        return (RegistryDirectory<?>) subscription().getKey();
    }

    private static URL consumerUrl() {
        return subscription().getValue();
    }

    /**
     * Order and duplicates are kept, so containsExactly also catches a host listed twice.
     */
    private static List<String> hosts(Collection<URL> urls) {
        return urls.stream().map(URL::getHost).collect(Collectors.toList());
    }
}
