/*
 * Runs the config-center client against Apollo. EmbeddedApollo serves the config service, and an
 * ApolloPortalServer stub takes the client's writes. Each portal release is copied into the config
 * service, so reads through apollo-client's ConfigService see what the client wrote. The program
 * is started once for the class through ConfigCenterServerTest.start; the tests then check the
 * settings read at boot, merged writes that keep passwords encrypted, and a listener.
 */
package com.zalmevel.framework.configcenter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.mockserver.EmbeddedApollo;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.limit.WeaverLimitFilterConfig;
import com.zalmevel.stubs.apollo.ApolloPortalServer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * weaver.framework.configcenter.type=apollo: Apollo's config service is apollo-mockserver's EmbeddedApollo
 * (what apollo-client reads at start and long-polls), the portal's open API (what the client writes and
 * reads through) is the stand-in; a release on the portal goes on to the config service.
 */
class ApolloConfigCenterTest {

    /**
     * Shared by every test and started before the program; its static state is what ConfigService
     * reads.
     */
    private static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    private static ApolloPortalServer portal;

    @BeforeAll
    static void startServersAndProgram() throws Throwable {
        CONFIG_SERVICE.start();
        // Port 0 picks a free port; the token has to match the weaver apollo token setting passed
        // to the program below.
        portal = new ApolloPortalServer(0, "token-test");
        // Copies every released item into the config service under the same namespace; this is the
        // only path from portal writes to ConfigService reads.
        portal.onRelease((namespace, items) -> items.forEach((k, v) -> CONFIG_SERVICE.addOrModifyProperty(namespace, k, v)));
        // Seeded before the program starts, so boot reads httpCount 7 from the weaver-limit
        // namespace.
        CONFIG_SERVICE.addOrModifyProperty("weaver-limit", "weaver.limitCurrent.httpCount", "7");
        ConfigCenterServerTest.start("apollo", "weaver.framework.configcenter.apollo.token=token-test",
                "apollo.portal.url=http://" + portal.getAddress());
    }

    @AfterAll
    static void stop() {
        // Stops in the reverse order of start: the program first, then the servers it talks to.
        ConfigCenterServerTest.stop();
        portal.close();
        CONFIG_SERVICE.stop();
    }

    @Test
    void programStartsWithTheSettingsOfItsNamespacesOnTheConfigService() {
        assertThat(System.getProperty("apollo.bootstrap.namespaces")).contains("weaver-limit");
        assertThat(ConfigCenterServerTest.context.getEnvironment().getProperty("weaver.limitCurrent.httpCount")).isEqualTo("7");
        // The bound bean turns the string "7" into the int 7.
        assertThat(ConfigCenterServerTest.context.getBean(WeaverLimitFilterConfig.class).getHttpCount()).isEqualTo(7);
    }

    @Test
    void clientCreatesTheNamespaceMergesReleasesAndKeepsPasswordsEncrypted() {
        String dataId = "weaver-sdk-merge.properties";
        ConfigCenterClient.addOrUpdateConfig(dataId, ConfigCenterServerTest.map("a", "1", "db.password", "pw"));
        // The second write names only b, yet a and db.password remain afterwards, so writes merge
        // into the namespace instead of replacing it.
        ConfigCenterClient.addOrUpdateConfig(dataId, ConfigCenterServerTest.map("b", "2"));

        assertThat(ConfigCenterClient.getConfig(dataId)).containsOnly(entry("a", "1"), entry("b", "2"), entry("db.password", "pw"));
        assertThat(ConfigCenterClient.getConfig(dataId, "b")).containsOnly(entry("b", "2"));
        // released: what programs read from the config service
        assertThat(ConfigService.getConfig("weaver-sdk-merge").getProperty("db.password", null)).startsWith("ENC(");

        BatchUpdateConfigRequest batch = new BatchUpdateConfigRequest();
        // The whole content is a newline-separated properties text; its passwords are encrypted on
        // release all the same.
        batch.setDataIdConfigStrMap(ConfigCenterServerTest.map("weaver-sdk-batch.properties", "y=2\nbatch.password=pw2"));
        ConfigCenterClient.batchUpdateConfig(batch);
        assertThat(ConfigCenterClient.getConfig("weaver-sdk-batch.properties")).containsOnly(entry("y", "2"), entry("batch.password", "pw2"));
        // The namespace is the dataId without its ".properties" suffix:
        // "weaver-sdk-batch.properties" maps to "weaver-sdk-batch".
        assertThat(ConfigService.getConfig("weaver-sdk-batch").getProperty("batch.password", null)).startsWith("ENC(");
    }

    @Test
    void listenerSeesAChangeReleasedOnTheServer() throws Exception {
        String dataId = "weaver-sdk-listen.properties";
        ConfigCenterClient.addOrUpdateConfig(dataId, ConfigCenterServerTest.map("a", "1"));
        AtomicReference<Map<String, String>> seen = new AtomicReference<>();
        // seen holds the last map handed to the listener.
        ConfigCenterClient.addListener(dataId, seen::set);

        ConfigCenterClient.addOrUpdateConfig(dataId, ConfigCenterServerTest.map("a", "2"));
        // Delivery goes through a release and the config service's notification, so it is polled
        // for up to 20 seconds.
        ConfigCenterServerTest.await("listener called", () -> ConfigCenterServerTest.map("a", "2").equals(seen.get()));
    }

    /**
     * EmbeddedApollo is a JUnit 4 rule: started and stopped by hand here.
     */
    static class ConfigServiceRule extends EmbeddedApollo {
        /**
         * before() and after() are the JUnit 4 rule hooks; they are exposed here so JUnit 5
         * lifecycle methods can call them.
         */
        void start() throws Throwable {
            before();
        }

        void stop() {
            after();
        }
    }
}
