/*
 * Starts the program once with the local config-center adapter, a secret key, JVM encryption and
 * the cache on. Four dataIds are seeded first: token, limit, cache and error-code switches. The
 * tests run in the order their @Order gives, because they share the context and the written files.
 * Later tests rewrite files, write through the client and flip error-code switches at runtime, and
 * each switch is put back in a finally block so the tests after it still see it on.
 */
package com.zalmevel.framework.configcenter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalmevel.application.FrameworkApplication;
import com.zalmevel.application.LocalConfigCenter;
import com.zalmevel.application.dubbo.EchoService;
import com.zalmevel.common.base.errorcode.config.ErrorCodeConfig;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;
import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.SecretContentRequest;
import com.zalmevel.framework.configcenter.sdk.inner.util.encrypt.Sm4EncryptStrategy;
import com.zalmevel.framework.limit.WeaverLimitFilterConfig;
import com.zalmevel.framework.rpc.security.SecurityContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.dubbo.rpc.RpcContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The program started with weaver.framework.configcenter.enabled=true and the local adapter on a temp dir;
 * the error-code switches (002) come from its dataId weaver-monitor-platform.properties.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalConfigCenterTest {

    /**
     * The same 16-character key the program is given as its secretkey.
     */
    private static final String KEY = "zalmevel-key-016";
    private static final String TOKEN = "weaver-common-security-inner-token.properties";
    private static final String LIMIT = "weaver-limit.properties";
    private static final String SDK = "weaver-sdk-test.properties";
    /**
     * Kept so later rewrites of the token file still carry the encrypted password.
     */
    private static String encryptedPassword;
    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() {
        // Must come before the program starts, so boot picks up the adapter and its settings.
        LocalConfigCenter.enable("weaver.framework.configcenter.secretkey=" + KEY,
                "weaver.framework.configcenter.jvm.encrypt.enabled=true",
                "weaver.framework.configcenter.cache.enabled=true");
        // SM4 with the program's own key, so the program can decrypt the ENC(...) value it reads
        // at boot.
        Sm4EncryptStrategy sm4 = new Sm4EncryptStrategy();
        sm4.init(KEY);
        encryptedPassword = "weaver.test.db.password=ENC(" + sm4.encrypt("s3cret") + ")";
        LocalConfigCenter.write(TOKEN, "weaver.security.rpc.token=t1", encryptedPassword);
        LocalConfigCenter.write(LIMIT, "weaver.limitCurrent.httpCount=7");
        LocalConfigCenter.write("weaver-cache.properties", "weaver.cache.prefix.key=zv:");
        LocalConfigCenter.write("weaver-monitor-platform.properties", "weaver.errorcode.open=true",
                "weaver.errorcode.open.http=true", "weaver.errorcode.open.rpc=true", "weaver.errorcode.print.header=true");
        // FailingRoute is added as an extra source, so its route is served by this program; port 0
        // picks a free port.
        context = new SpringApplicationBuilder(FrameworkApplication.class, FailingRoute.class).run("--server.port=0");
    }

    /** a controller of the program (package com.zalmevel) that fails */
    @RestController
    static class FailingRoute {
        /**
         * Always throws, to exercise the error-code handling.
         */
        @GetMapping("/test/fail")
        String fail() {
            throw new IllegalStateException("route failed");
        }
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    @Order(1)
    void bootLoadsTheScannedDataIdsDecryptedAndPublishesTheSettings() throws Exception {
        // both marker annotations in com.zalmevel.custom.configcenter are found (007 new, 005 old)
        assertThat(new ConfigCenterAdapterEnvironmentPostProcessor().monitor().get(1).getBody())
                .anyMatch(line -> line.startsWith(TOKEN + "=")).anyMatch(line -> line.startsWith(LIMIT + "="));
        Environment env = context.getEnvironment();
        assertThat(env.getProperty("weaver.security.rpc.token")).isEqualTo("t1");
        // The inner API token is also published to SecurityContext's static state.
        assertThat(SecurityContext.getInnerApiTokenFromServer()).isEqualTo("t1");
        assertThat(context.getBean(WeaverLimitFilterConfig.class).getHttpCount()).isEqualTo(7);
        // The ENC(...) value in the token file comes back as plain text through the environment.
        assertThat(env.getProperty("weaver.test.db.password")).isEqualTo("s3cret");

        // The settings in effect at boot are written to a file under the user's home directory,
        // including the additional config locations, which name the token dataId.
        assertThat(Files.readAllLines(Paths.get(System.getProperty("user.home"),
                "weaver/config/zalmevel-framework/weaver-framework-configcenter-effective.properties")))
                .contains("weaver.framework.configcenter.enabled=true", "weaver.framework.configcenter.type=local")
                .anyMatch(line -> line.startsWith("spring.config.additional-location=") && line.contains(TOKEN));
        // Settings from weaver-cache.properties also end up as system properties.
        assertThat(System.getProperty("weaver.cache.prefix.key")).isEqualTo("zv:");

        // No placeholder configurer bean is present, yet ${...} still resolves; an unknown
        // placeholder is left as written and does not fail.
        assertThat(context.getBeansOfType(PropertySourcesPlaceholderConfigurer.class)).isEmpty();
        assertThat(context.getBeanFactory().resolveEmbeddedValue("${spring.application.name}|${weaver.absent}"))
                .isEqualTo("zalmevel-framework|${weaver.absent}");
    }

    @Test
    @Order(2)
    void refreshedSettingsHoldersPickUpChangedFiles() {
        // The password line is written again so it stays readable and decrypted after the refresh.
        LocalConfigCenter.write(TOKEN, "weaver.security.rpc.token=t2", encryptedPassword);
        LocalConfigCenter.write(LIMIT, "weaver.limitCurrent.httpCount=9");

        // refresh returns the keys that changed, and beans bound to those settings are rebound.
        assertThat(context.getBean(ContextRefresher.class).refresh())
                .contains("weaver.security.rpc.token", "weaver.limitCurrent.httpCount");
        assertThat(SecurityContext.getInnerApiTokenFromServer()).isEqualTo("t2");
        assertThat(context.getBean(WeaverLimitFilterConfig.class).getHttpCount()).isEqualTo(9);
        assertThat(context.getEnvironment().getProperty("weaver.test.db.password")).isEqualTo("s3cret");
    }

    @Test
    @Order(3)
    void clientReadsMergesAndSkipsUnchangedWrites() {
        assertThat(ConfigCenterClient.configCenterIsAvailable()).isTrue();
        LocalConfigCenter.write(SDK, "# sdk test", "a=1", "b=2");
        assertThat(ConfigCenterClient.getConfig(SDK)).containsOnly(entry("a", "1"), entry("b", "2"));
        assertThat(ConfigCenterClient.getConfig(SDK, "b")).containsOnly(entry("b", "2"));

        Map<String, String> update = new HashMap<>();
        update.put("b", "3");
        update.put("db.password", "pw");
        // Merges into the file: the comment and a stay, b becomes 3, and db.password is added
        // encrypted.
        ConfigCenterClient.addOrUpdateConfig(SDK, update);
        assertThat(LocalConfigCenter.read(SDK)).startsWith("# sdk test\na=1\nb=3\n").contains("db.password=ENC(").doesNotContain("pw");
        assertThat(ConfigCenterClient.getConfig(SDK)).containsOnly(entry("a", "1"), entry("b", "3"), entry("db.password", "pw"));

        // the cache of the last write says b=3 is unchanged: an edit made behind the client's back stays
        LocalConfigCenter.write(SDK, "a=1", "b=5");
        // Skipped, because the cached last write already had b=3, so the hand edit b=5 survives.
        ConfigCenterClient.addOrUpdateConfig(SDK, single("b", "3"));
        assertThat(ConfigCenterClient.getConfig(SDK, "b")).containsOnly(entry("b", "5"));
        // With false as the extra argument, the same b=3 reaches the file.
        ConfigCenterClient.addOrUpdateConfig(SDK, single("b", "3"), false);
        assertThat(ConfigCenterClient.getConfig(SDK, "b")).containsOnly(entry("b", "3"));

        BatchUpdateConfigRequest batch = new BatchUpdateConfigRequest();
        // The batch request carries its own key; its map is rewritten in place with the encrypted
        // content, which MODE1 decrypts back to "a=1".
        batch.setSecretKey(KEY);
        batch.setDataIdConfigStrMap(single(SDK, "a=1"));
        ConfigCenterClient.batchUpdateConfig(batch);
        assertThat(batch.getDataIdConfigStrMap().get(SDK)).startsWith("ENC(");
        assertThat(secret(ConfigCenterSecretModeEnum.MODE1, KEY, batch.getDataIdConfigStrMap().get(SDK), false)).isEqualTo("a=1");
    }

    @Test
    @Order(4)
    void secretContentRoundTripsInEachModeAndRefusesAKeyOfWrongLength() {
        // Every secret mode must encrypt to an ENC(...) value and decrypt back to the plain text.
        for (ConfigCenterSecretModeEnum mode : ConfigCenterSecretModeEnum.values()) {
            String cipher = secret(mode, KEY, "hello", true);
            assertThat(cipher).startsWith("ENC(").doesNotContain("hello");
            assertThat(secret(mode, KEY, cipher, false)).as(mode.name()).isEqualTo("hello");
        }
        // The same text and key give different ciphers in MODE1 and MODE2.
        assertThat(secret(ConfigCenterSecretModeEnum.MODE1, KEY, "hello", true))
                .isNotEqualTo(secret(ConfigCenterSecretModeEnum.MODE2, KEY, "hello", true));
        // A five-character key is refused; the message begins with the request's dataId and says
        // the secretKey must be 16 characters long.
        assertThatThrownBy(() -> secret(ConfigCenterSecretModeEnum.MODE1, "short", "hello", true))
                .hasMessage(SDK + " secretKey长度必需为16位");
        // jasypt (MODE3) takes a key of any length
        String jasypt = secret(ConfigCenterSecretModeEnum.MODE3, "short", "hello", true);
        assertThat(secret(ConfigCenterSecretModeEnum.MODE3, "short", jasypt, false)).isEqualTo("hello");
    }

    @Test
    @Order(5)
    void failingControllerGivesTheErrorCodeResultWhileSwitchedOnAndPassesThroughWhenOff() {
        // No root URI is set, so the full URL is built from local.server.port.
        TestRestTemplate rest = new TestRestTemplate();
        String url = "http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port") + "/test/fail";
        ResponseEntity<String> on = rest.getForEntity(url, String.class);
        JSONObject body = JSON.parseObject(on.getBody());
        assertThat(body.getBooleanValue("status")).isFalse();
        // While error codes are on, the failure becomes a JSON result with status false, code 500
        // and a message, plus headers naming the error code, the application and the controller
        // class.
        assertThat(body.getIntValue("code")).isEqualTo(500);
        assertThat(body.getString("msg")).isEqualTo("系统错误");
        assertThat(on.getHeaders().getFirst("error_code")).isEqualTo("000000001");
        assertThat(on.getHeaders().getFirst("error_code_name")).isEqualTo("SYSTEM_ERROR");
        assertThat(on.getHeaders().getFirst("domain")).isEqualTo("zalmevel-framework");
        assertThat(on.getHeaders().getFirst("path")).isEqualTo(FailingRoute.class.getName());

        ErrorCodeConfig config = context.getBean(ErrorCodeConfig.class);
        // Switched off at runtime through onChange; finally switches it back on for the tests that
        // follow.
        config.onChange(single("weaver.errorcode.open", "false"));
        try {
            ResponseEntity<String> off = rest.getForEntity(url, String.class);
            assertThat(off.getStatusCodeValue()).isEqualTo(500);
            assertThat(off.getHeaders()).doesNotContainKey("error_code");
            // With the switch off, the request gets Spring Boot's default error response instead.
            assertThat(JSON.parseObject(off.getBody())).containsEntry("error", "Internal Server Error").doesNotContainKey("msg");
        } finally {
            config.onChange(single("weaver.errorcode.open", "true"));
        }

        // a blacklist written with a space after the comma still names this application
        config.onChange(single("weaver.errorcode.app.blacklist", "other-app, zalmevel-framework"));
        try {
            // The blacklisted application gets no error-code header.
            assertThat(rest.getForEntity(url, String.class).getHeaders()).doesNotContainKey("error_code");
        } finally {
            config.onChange(single("weaver.errorcode.app.blacklist", "other-app"));
        }
    }

    @Test
    @Order(6)
    void consumerFilterClearsAStaleErrorCodeBeforeACallOnlyWhileOpenRpcIsOn() {
        // attachments() returns the attachments the call carried.
        EchoService echo = context.getBean("echoService", EchoService.class);
        // The stale value is put on this thread's RPC context; the consumer filter removes it
        // before the call.
        RpcContext.getContext().setAttachment("outErrorCode", "stale");
        assertThat(echo.attachments()).doesNotContainKey("outErrorCode");
        // the provider filter acts on an exception thrown in the provider chain: see GovernanceJobsTest (rate limit)

        ErrorCodeConfig config = context.getBean(ErrorCodeConfig.class);
        config.onChange(single("weaver.errorcode.open.rpc", "false"));
        try {
            RpcContext.getContext().setAttachment("outErrorCode", "stale");
            // With open.rpc off, the stale value goes through with the call.
            assertThat(echo.attachments()).containsEntry("outErrorCode", "stale");
        } finally {
            config.onChange(single("weaver.errorcode.open.rpc", "true"));
            // Clears this thread's RPC context so the stale attachment does not leak into later
            // calls.
            RpcContext.removeContext();
        }
    }

    /**
     * Builds a secret-content request with the SDK dataId, which is why that name appears in the
     * key-length error, and returns the client's result.
     */
    private static String secret(ConfigCenterSecretModeEnum mode, String key, String content, boolean encrypt) {
        SecretContentRequest request = new SecretContentRequest();
        request.setDataId(SDK);
        request.setSecretMode(mode);
        request.setSecretKey(key);
        request.setContent(content);
        request.setEncrypt(encrypt);
        return ConfigCenterClient.getSecretContent(request);
    }

    /**
     * A mutable one-entry map, as the client and onChange take.
     */
    private static Map<String, String> single(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Delegates to AssertJ's entry; the tests call it as entry(...) through this method.
     */
    private static Map.Entry<String, String> entry(String key, String value) {
        return org.assertj.core.api.Assertions.entry(key, value);
    }
}
