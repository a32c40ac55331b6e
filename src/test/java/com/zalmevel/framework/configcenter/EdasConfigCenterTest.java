/*
 * Runs the shared config-center tests with type edas against an AcmServer stub on a free port,
 * with namespace ns-test, access credentials and the Redis update lock switched on with a 400 ms
 * expiry. Before the program starts, it reads a dataId by address from another namespace. stored
 * and direct both aim at ns-test in DEFAULT_GROUP. The extra test takes Redis from the program's
 * context and checks that each update sets and frees the lock, and retries while another holder
 * has it.
 */
package com.zalmevel.framework.configcenter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterTypeEnum;
import com.zalmevel.framework.configcenter.sdk.client.models.BaseConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.stubs.edas.AcmServer;

import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * weaver.framework.configcenter.type=edas on the ACM stand-in, with the Redis update lock on: needs a Redis
 * server at spring.redis.host/port (default 127.0.0.1:6379; env SPRING_REDIS_PORT), as .ci/run starts it.
 */
class EdasConfigCenterTest extends ConfigCenterServerTest {

    /**
     * Milliseconds; passed as lock.expire.time and reused in the timing checks below.
     */
    private static final long LOCK_EXPIRE = 400;

    private static AcmServer acm;

    @BeforeAll
    static void startServerAndProgram() {
        // Port 0 picks a free port.
        acm = new AcmServer(0);
        configure("edas", "weaver.framework.configcenter.address=" + acm.getAddress(), "weaver.framework.configcenter.namespace=ns-test",
                "weaver.framework.configcenter.username=ak-test", "weaver.framework.configcenter.password=sk-test",
                "weaver.framework.configcenter.lock.enabled=true", "weaver.framework.configcenter.lock.expire.time=" + LOCK_EXPIRE);
        // a read by address of another namespace comes first: the program's own reads still get the default client
        GetConfigRequest other = new GetConfigRequest();
        other.setServerAddress(acm.getAddress());
        other.setNamespace("ns-other");
        other.setRegionId("cn-test");
        other.setUsername("ak-test");
        other.setPassword("sk-test");
        other.setDataId("weaver-other.properties");
        other.setConfigCenterType(ConfigCenterTypeEnum.EDAS);
        ConfigCenterClient.getConfigByServerAddress(other);
        // run comes after configure and the read by address, so the program boots with the
        // settings above.
        run();
    }

    @AfterAll
    static void stopServer() {
        // The program itself is closed by the inherited @AfterAll.
        acm.close();
    }

    @Override
    ConfigCenterTypeEnum type() {
        return ConfigCenterTypeEnum.EDAS;
    }

    @Override
    String stored(String dataId) {
        // Raw content as the stub holds it, so encrypted values show as ENC(...).
        return acm.getContent("ns-test", "DEFAULT_GROUP", dataId);
    }

    @Override
    <T extends BaseConfigRequest> T direct(T request) {
        request.setServerAddress(acm.getAddress());
        request.setNamespace("ns-test");
        request.setRegionId("cn-test");
        request.setUsername("ak-test");
        request.setPassword("sk-test");
        return request;
    }

    @Test
    void updateTakesAndFreesTheRedisLockAndRetriesWhileAnotherHoldsIt() {
        String dataId = "weaver-sdk-lock.properties";
        // The lock key is the fixed prefix followed by the dataId.
        String lockKey = "redis_lock:nacos_add_or_update_config:" + dataId;
        StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);

        // Counts SET commands across the whole Redis server, so exactly one more after the update
        // shows a single lock attempt.
        long sets = setCalls(redis);
        long started = System.currentTimeMillis();
        ConfigCenterClient.addOrUpdateConfig(dataId, map("a", "1"));
        // With the lock free, the update does not wait for a retry.
        assertThat(System.currentTimeMillis() - started).isLessThan(LOCK_EXPIRE);
        assertThat(setCalls(redis)).isEqualTo(sets + 1);
        // The lock is deleted once the write is done.
        assertThat(redis.hasKey(lockKey)).isFalse();
        assertThat(stored(dataId)).isEqualTo("a=1\n");

        // another holder's lock stays: every try fails and leaves the key alone
        redis.opsForValue().set(lockKey, "other", Duration.ofMinutes(1));
        // Every try meets the foreign lock, so the update fails with a message naming the dataId,
        // and the key still holds "other".
        assertThatThrownBy(() -> ConfigCenterClient.addOrUpdateConfig(dataId, map("a", "2"))).hasMessageContaining(dataId);
        assertThat(redis.opsForValue().get(lockKey)).isEqualTo("other");

        // a lock that expires before the retry: the retry after lock.expire.time gets it
        redis.opsForValue().set(lockKey, "other", Duration.ofMillis(LOCK_EXPIRE / 2));
        started = System.currentTimeMillis();
        ConfigCenterClient.addOrUpdateConfig(dataId, map("a", "2"));
        // The foreign lock expires after 200 ms, but the retry only comes after LOCK_EXPIRE, so
        // the call takes at least 400 ms.
        assertThat(System.currentTimeMillis() - started).isGreaterThanOrEqualTo(LOCK_EXPIRE);
        assertThat(redis.hasKey(lockKey)).isFalse();
        assertThat(stored(dataId)).isEqualTo("a=2\n");
    }

    /**
     * INFO commandstats gives cmdstat_set as "calls=N,usec=..."; the digits between "calls=" and
     * the first comma are N. The default "calls=0," gives 0 when no SET has run yet.
     */
    private static long setCalls(StringRedisTemplate redis) {
        try (RedisConnection connection = redis.getRequiredConnectionFactory().getConnection()) {
            Properties stats = connection.info("commandstats");
            String set = stats.getProperty("cmdstat_set", "calls=0,");
            return Long.parseLong(set.substring("calls=".length(), set.indexOf(',')));
        }
    }
}
