/*
 * Base for tests that run the program against one config-center server kind. A subclass's
 * @BeforeAll calls start, or configure and then run, which leaves one program in the static
 * context; the inherited @AfterAll closes it. Subclasses say which server kind they test, what the
 * server holds raw for a dataId, and how a request is pointed straight at their server. The shared
 * tests write through the client and read back both raw and decrypted. The map and await helpers
 * are also used by classes that do not extend this one.
 */
package com.zalmevel.framework.configcenter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.zalmevel.application.FrameworkApplication;
import com.zalmevel.application.LocalConfigCenter;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterTypeEnum;
import com.zalmevel.framework.configcenter.sdk.client.models.BaseConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.UpdateConfigRequest;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The program on a config-center server (one per subclass, started in its @BeforeAll through {@link #start}):
 * the client jobs every server kind with a direct-address API shares. Settings carry a secret key, so
 * password entries are stored encrypted and whole-content writes are encrypted whole.
 */
abstract class ConfigCenterServerTest {

    /**
     * Sixteen characters long; LocalConfigCenterTest shows that a key of another length is refused
     * for MODE1.
     */
    static final String KEY = "zalmevel-key-016";

    /**
     * Set by run and closed by stop; shared across every test of the running subclass.
     */
    static ConfigurableApplicationContext context;

    /**
     * Turns the config center on with the given type and settings ("key=value"), then starts the program.
     */
    static void start(String type, String... settings) {
        // Configuring first puts the system properties in place before the program boots;
        // EdasConfigCenterTest calls the two halves apart so it can make a read between them.
        configure(type, settings);
        run();
    }

    static void configure(String type, String... settings) {
        // The type and the secret key go into system properties, so they hold for any program
        // started in this JVM afterwards.
        LocalConfigCenter.enable(settings);
        System.setProperty("weaver.framework.configcenter.type", type);
        System.setProperty("weaver.framework.configcenter.secretkey", KEY);
    }

    static void run() {
        // Port 0 picks a free port.
        context = new SpringApplicationBuilder(FrameworkApplication.class).run("--server.port=0");
    }

    @AfterAll
    static void stop() {
        // context is still null when a subclass failed before run.
        if (context != null) {
            context.close();
        }
    }

    abstract ConfigCenterTypeEnum type();

    /**
     * What the server holds for dataId (raw).
     */
    abstract String stored(String dataId);

    /**
     * A direct-address request to this class's server (address, credentials).
     */
    abstract <T extends BaseConfigRequest> T direct(T request);

    @Test
    void clientMergesKeysIntoTheServersDataIdAndKeepsPasswordsEncrypted() {
        String dataId = "weaver-sdk-merge.properties";
        ConfigCenterClient.addOrUpdateConfig(dataId, map("a", "1", "db.password", "pw"));
        ConfigCenterClient.addOrUpdateConfig(dataId, map("b", "2"));

        // The stored text holds an ENC(...) value and no plain "pw" line, while reads through the
        // client return the password decrypted.
        assertThat(stored(dataId)).contains("ENC(").doesNotContain("pw\n");
        assertThat(ConfigCenterClient.getConfig(dataId)).containsOnly(entry("a", "1"), entry("b", "2"), entry("db.password", "pw"));
        assertThat(ConfigCenterClient.getConfig(dataId, "b")).containsOnly(entry("b", "2"));

        // A direct-address read filtered to one key still decrypts the password.
        GetConfigRequest request = getRequest(dataId);
        request.setPropertyKey("db.password");
        assertThat(ConfigCenterClient.getConfigMapByServerAddress(request)).containsOnly(entry("db.password", "pw"));
    }

    @Test
    void wholeContentWritesAreStoredEncryptedAndReadBackPlainByServerAddress() {
        // direct fills in the server address and credentials; the client then writes the whole
        // content as given.
        UpdateConfigRequest update = direct(new UpdateConfigRequest());
        update.setDataId("weaver-sdk-update.properties");
        update.setConfigInfoStr("x=1");
        ConfigCenterClient.updateConfig(update);
        BatchUpdateConfigRequest batch = direct(new BatchUpdateConfigRequest());
        batch.setDataIdConfigStrMap(map("weaver-sdk-batch1.properties", "y=2", "weaver-sdk-batch2.properties", "z=3"));
        ConfigCenterClient.batchUpdateConfig(batch);

        // Whole-content writes are stored encrypted whole, so even "x=1" does not appear raw; the
        // read by address decrypts it.
        assertThat(stored("weaver-sdk-update.properties")).contains("ENC(").doesNotContain("x=1");
        assertThat(ConfigCenterClient.getConfigByServerAddress(getRequest("weaver-sdk-update.properties"))).isEqualTo("x=1");
        assertThat(ConfigCenterClient.getConfigByServerAddress(getRequest("weaver-sdk-batch1.properties"))).isEqualTo("y=2");
        assertThat(ConfigCenterClient.getConfigByServerAddress(getRequest("weaver-sdk-batch2.properties"))).isEqualTo("z=3");
    }

    @Test
    void wholeEncryptedContentIsReadAsAMapByServerAddress() {
        UpdateConfigRequest update = direct(new UpdateConfigRequest());
        update.setDataId("weaver-sdk-map.properties");
        // tsfconsul holds YAML
        update.setConfigInfoStr(type() == ConfigCenterTypeEnum.TSFCONSUL ? "v: 4\nw: 5" : "v=4\nw=5");
        ConfigCenterClient.updateConfig(update);

        GetConfigRequest request = getRequest("weaver-sdk-map.properties");
        // The whole encrypted content is decrypted and then parsed into keys; the YAML form gives
        // the same map.
        assertThat(ConfigCenterClient.getConfigMapByServerAddress(request)).containsOnly(entry("v", "4"), entry("w", "5"));
        request.setPropertyKey("w");
        assertThat(ConfigCenterClient.getConfigMapByServerAddress(request)).containsOnly(entry("w", "5"));
    }

    /**
     * The server kind is set on each request, because a read by address does not use the program's
     * configured type.
     */
    GetConfigRequest getRequest(String dataId) {
        GetConfigRequest request = direct(new GetConfigRequest());
        request.setDataId(dataId);
        request.setConfigCenterType(type());
        return request;
    }

    /**
     * Pairs up alternating keys and values: map("a", "1", "b", "2") gives {a=1, b=2}. A repeated
     * key keeps its last value, and an odd count fails with ArrayIndexOutOfBoundsException.
     */
    static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Checks the condition first, so one that already holds returns at once. It then polls every
     * 100 ms and fails with the label once 20 seconds have passed, which is about 200 tries.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        Instant deadline = Instant.now().plus(Duration.ofSeconds(20));
        while (!condition.getAsBoolean()) {
            assertThat(Instant.now()).as(what).isBefore(deadline);
            Thread.sleep(100);
        }
    }
}
