/*
 * Static entry point to a service registry whose type is chosen at run time by a system property.
 * getAdapter loads an adapter class by naming convention and caches one per type. getInstances and
 * serviceRouteOnline go through getAdapter on every call. Going online registers the instance with
 * its Dubbo providers in the metadata, then schedules a recurring beat on a shared daemon thread.
 */
package com.zalmevel.framework.registrycenter.sdk.client;

import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient;
import com.zalmevel.framework.common.util.JsonUtils;
import com.zalmevel.framework.registrycenter.sdk.inner.adapter.RegistryCenterAdapter;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.utils.NamedThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一注册中心工具类。
 * 注册中心类型取系统属性 weaver.framework.registrycenter.type（eureka、zookeeper），
 * 地址取 weaver.framework.registrycenter.address。
 */
public class RegistryCenterClient {

    private static final Logger log = LoggerFactory.getLogger(RegistryCenterClient.class);

    private static final String REGISTRY_CENTER_TYPE = "weaver.framework.registrycenter.type";

    /**
     * 实例元数据中本应用的 Dubbo 提供者（md5 -> 元数据，默认项的 key 为应用名）
     */
    private static final String METADATA_DUBBOS = "dubbos";

    /**
     * 每种注册中心类型一个适配器实例
     */
    private static final ConcurrentHashMap<String, RegistryCenterAdapter> ADAPTERS = new ConcurrentHashMap<>(2);

    /**
     * 心跳间隔（秒）：Eureka 默认的续约间隔，租约默认 90 秒过期
     */
    private static final long BEAT_INTERVAL_SECONDS = 30;

    /**
     * One daemon thread runs every beat in turn, so beats do not keep the JVM alive at exit.
     */
    private static final ScheduledExecutorService BEAT_EXECUTOR = Executors.newSingleThreadScheduledExecutor(
            new NamedThreadFactory("registry-center-beat", true));

    public static List<Instance> getInstances(String serviceId) {
        return getAdapter().getInstances(serviceId);
    }

    /**
     * 服务上线：以本应用名（未给出服务名时取 spring.application.name）登记实例，
     * 元数据带上本应用的 Dubbo 提供者（dubbos），供消费方按实例取服务地址。
     * 之后在守护线程上按心跳间隔续约，程序运行期间保持登记（ZooKeeper 会话丢失后重建节点）。
     */
    public static void serviceRouteOnline(Instance instance) {
        if (StringUtils.isBlank(instance.getServiceId())) {
            // The name is filled in before the metadata and the registration so that both use it.
            // It stays null if the system property is also missing.
            instance.setServiceId(System.getProperty("spring.application.name"));
        }
        instance.addMetadata(METADATA_DUBBOS, JsonUtils.toJsonString(MetadataDubboClient.getCurrentMetadataDubboProviderMap()));
        getAdapter().registerInstance(instance);
        // Each call adds its own beat task, first run 30 seconds after registration. With a fixed
        // delay, a slow beat pushes the next one back instead of overlapping it. The executor does
        // not run a task again once it throws, which is why the catch is needed.
        BEAT_EXECUTOR.scheduleWithFixedDelay(() -> {
            try {
                getAdapter().sendBeat(instance);
            } catch (Exception e) {
                // 一次失败不停止后续心跳
                log.warn("Send beat failed, instance:{}", instance, e);
            }
        }, BEAT_INTERVAL_SECONDS, BEAT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * 适配器类名形如 sdk.inner.adapter.&lt;类型&gt;.&lt;首字母大写的类型&gt;RegistryCenterAdapter
     */
    @SneakyThrows
    private static RegistryCenterAdapter getAdapter() {
        // The property is read on every call, so a blank value fails each time rather than once.
        String type = System.getProperty(REGISTRY_CENTER_TYPE);
        if (StringUtils.isBlank(type)) {
            throw new IllegalStateException(REGISTRY_CENTER_TYPE + " is not set");
        }
        RegistryCenterAdapter adapter = ADAPTERS.get(type);
        if (Objects.nonNull(adapter)) {
            return adapter;
        }
        String packageName = RegistryCenterAdapter.class.getPackage().getName();
        // Example: type "eureka" loads the class eureka.EurekaRegistryCenterAdapter under the
        // adapter package. newInstance needs a public no-arg constructor on that class.
        Class<?> adapterClass = Class.forName(packageName + "." + type + "." + StringUtils.capitalize(type)
                + RegistryCenterAdapter.class.getSimpleName());
        adapter = (RegistryCenterAdapter) adapterClass.newInstance();
        // If two threads build an adapter at once, putIfAbsent keeps the first one and both
        // callers get that one.
        RegistryCenterAdapter existing = ADAPTERS.putIfAbsent(type, adapter);
        return existing == null ? adapter : existing;
    }
}
