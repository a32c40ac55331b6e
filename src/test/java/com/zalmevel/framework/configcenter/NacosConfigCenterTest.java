/*
 * Runs the shared config-center tests against a NacosServer, with every program read going to
 * namespace ns-test. Startup first publishes the limit settings over the server's HTTP API, then
 * configures the program for nacos with the server's address and namespace, makes one read by
 * address in namespace ns-other, and only then calls run(). The three overrides tie the shared
 * tests to this server: type() answers NACOS, stored() reads raw content from ns-test and
 * DEFAULT_GROUP, and direct() points a request at the server's address and ns-test.
 */
package com.zalmevel.framework.configcenter;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterTypeEnum;
import com.zalmevel.framework.configcenter.sdk.client.models.BaseConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.limit.WeaverLimitFilterConfig;
import com.zalmevel.stubs.nacos.NacosServer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * weaver.framework.configcenter.type=nacos on the Nacos stand-in (namespace "ns-test").
 */
class NacosConfigCenterTest extends ConfigCenterServerTest {

    private static NacosServer nacos;

    @BeforeAll
    static void startServerAndProgram() {
        nacos = new NacosServer(0);
        // This is published before run() so the value is on the server when the program starts;
        // the first test expects exactly this 7.
        publish("weaver-limit.properties", "weaver.limitCurrent.httpCount=7");
        configure("nacos", "weaver.framework.configcenter.address=" + nacos.getAddress(), "weaver.framework.configcenter.namespace=ns-test");
        // a read by address of another namespace comes first: the program's own reads still get the default service
        GetConfigRequest other = new GetConfigRequest();
        other.setServerAddress(nacos.getAddress());
        other.setNamespace("ns-other");
        other.setDataId("weaver-other.properties");
        other.setConfigCenterType(ConfigCenterTypeEnum.NACOS);
        // The result is ignored. Only the order matters here: this read by address in another
        // namespace happens before the program's own reads.
        ConfigCenterClient.getConfigByServerAddress(other);
        run();
    }

    @AfterAll
    static void stopServer() {
        nacos.close();
    }

    @Override
    ConfigCenterTypeEnum type() {
        return ConfigCenterTypeEnum.NACOS;
    }

    @Override
    String stored(String dataId) {
        // DEFAULT_GROUP is the same group that publish() writes to, so a published dataId can be
        // read back here.
        return nacos.getContent("ns-test", "DEFAULT_GROUP", dataId);
    }

    @Override
    <T extends BaseConfigRequest> T direct(T request) {
        request.setServerAddress(nacos.getAddress());
        request.setNamespace("ns-test");
        return request;
    }

    @Test
    void programStartsWithTheSettingsOfItsDataIdsOnTheServer() {
        // A non-blank first extension data-id shows that the program's dataIds were turned into
        // Nacos extension configs at start.
        assertThat(context.getEnvironment().getProperty("spring.cloud.nacos.config.extensionConfigs[0].data-id")).isNotBlank();
        assertThat(context.getEnvironment().getProperty("weaver.limitCurrent.httpCount")).isEqualTo("7");
        // The bound bean holds the int 7, parsed from the string "7" that was published before
        // start.
        assertThat(context.getBean(WeaverLimitFilterConfig.class).getHttpCount()).isEqualTo(7);
    }

    @Test
    void listenerSeesAChangeMadeOnTheServer() throws Exception {
        String dataId = "weaver-sdk-listen.properties";
        publish(dataId, "a=1");
        AtomicReference<Map<String, String>> seen = new AtomicReference<>();
        // seen::set replaces the map on each call, so the awaits below only check the most recent
        // content the listener was given.
        ConfigCenterClient.addListener(dataId, seen::set);

        await("listener called with the content", () -> map("a", "1").equals(seen.get()));
        // The new content holds two lines, so the listener must report the full new map {a=2, c=3}
        // and not just the changed key.
        publish(dataId, "a=2\nc=3");
        await("listener called with the change", () -> map("a", "2", "c", "3").equals(seen.get()));
    }

    /**
     * Publishes through the server's HTTP API (as another client would).
     */
    private static void publish(String dataId, String content) {
        // The {d} and {c} template variables are filled and encoded by the rest template, so a
        // newline in the content reaches the server intact.
        String url = "http://" + nacos.getAddress() + "/nacos/v1/cs/configs?tenant=ns-test&group=DEFAULT_GROUP&dataId={d}&content={c}";
        // The Nacos v1 API answers "true" on success, so a failed publish fails the test here and
        // not later in an await.
        assertThat(new TestRestTemplate().postForObject(url, null, String.class, dataId, content)).isEqualTo("true");
    }
}
