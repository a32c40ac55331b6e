/*
 * Runs the shared config-center tests against a TsfServer that holds group group-1 of application
 * app-1 in namespace ns-1, for the application named zalmevel-framework. Startup configures
 * tsfconsul with the server's address, the endpoint, the secret id and key, and the ids that match
 * that group, then writes the limit settings through ConfigCenterClient before run(). stored()
 * returns the namespace-wide released key whatever the dataId, and direct() sends the secret id
 * and key as username and password. The tests check that namespace settings reach the started
 * program, and that the application's own dataId goes to its group's key and reaches the running
 * program.
 */
package com.zalmevel.framework.configcenter;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterTypeEnum;
import com.zalmevel.framework.configcenter.sdk.client.models.BaseConfigRequest;
import com.zalmevel.framework.limit.WeaverLimitFilterConfig;
import com.zalmevel.stubs.tsf.TsfServer;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * weaver.framework.configcenter.type=tsfconsul on the TSF stand-in (cloud API and the consul the program
 * reads its settings from at start): namespace ns-1, application app-1 with group group-1.
 */
class TsfconsulConfigCenterTest extends ConfigCenterServerTest {

    /**
     * This is the key of settings released to the whole namespace ns-1. stored() returns it for
     * every dataId.
     */
    private static final String PUBLIC_KEY = "config/application/ns-1/data";

    private static TsfServer tsf;

    @BeforeAll
    static void startServerAndProgram() {
        tsf = new TsfServer(0);
        // The ids given here are the same ones passed below as tsf_group_id, tsf_namespace_id,
        // tsf_application_id and spring.application.name.
        tsf.addGroup("group-1", "ns-1", "app-1", "zalmevel-framework");
        String endpoint = "http://" + tsf.getAddress();
        configure("tsfconsul", "weaver.framework.configcenter.address=" + tsf.getAddress(), "tsf_endpoint=" + endpoint,
                "tsf_secret_id=id-test", "tsf_secret_key=key-test", "tsf_namespace_id=ns-1", "tsf_application_id=app-1",
                "tsf_group_id=group-1", "spring.application.name=zalmevel-framework");
        // the settings are in TSF before the program starts
        ConfigCenterClient.addOrUpdateConfig("weaver-limit.properties", map("weaver.limitCurrent.httpCount", "7"));
        run();
    }

    @AfterAll
    static void stopServer() {
        tsf.close();
    }

    @Override
    ConfigCenterTypeEnum type() {
        return ConfigCenterTypeEnum.TSFCONSUL;
    }

    @Override
    String stored(String dataId) {
        // dataId is not used: every stored read goes to the namespace key.
        return tsf.getKv(PUBLIC_KEY);
    }

    @Override
    <T extends BaseConfigRequest> T direct(T request) {
        request.setServerAddress("http://" + tsf.getAddress());
        // The TSF secret id and key travel in the request's username and password fields.
        request.setUsername("id-test");
        request.setPassword("key-test");
        return request;
    }

    @Test
    void programStartsWithTheReleasedSettingsOfItsNamespace() {
        // The released content holds "httpCount: 7" in nested key form, not the flat properties
        // key.
        assertThat(tsf.getKv(PUBLIC_KEY)).contains("httpCount: 7");
        assertThat(context.getEnvironment().getProperty("weaver.limitCurrent.httpCount")).isEqualTo("7");
        assertThat(context.getBean(WeaverLimitFilterConfig.class).getHttpCount()).isEqualTo(7);
    }

    @Test
    void applicationsOwnDataIdIsReleasedToItsGroupAndReachesTheRunningProgram() throws Exception {
        Map<String, String> settings = map("weaver.tsf.app", "v1");
        // Twelve items give indices 0 to 11. In string order, list[10] and list[11] would sort
        // before list[2], so the round trip below checks that the index order survives.
        for (int i = 0; i < 12; i++) {
            settings.put("weaver.tsf.list[" + i + "]", "x" + i);
        }
        // The dataId carries the application's name, so it is released to the application's group
        // and not to the namespace.
        ConfigCenterClient.addOrUpdateConfig("zalmevel-framework.properties", settings);

        // The group key is built from the application and group ids:
        // config/application/app-1/group-1/data.
        assertThat(tsf.getKv("config/application/app-1/group-1/data")).contains("app: v1");
        // the list keeps its order, whatever order the map gives its items in
        assertThat(ConfigCenterClient.getConfig("zalmevel-framework.properties")).isEqualTo(settings);
        // The environment changes only after the consul watch picks up the release, so this polls
        // instead of checking once.
        await("consul watch refreshed the settings", () -> "v1".equals(context.getEnvironment().getProperty("weaver.tsf.app")));
    }
}
