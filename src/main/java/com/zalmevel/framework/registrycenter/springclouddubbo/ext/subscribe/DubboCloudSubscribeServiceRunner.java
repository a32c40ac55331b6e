/*
 * After the Spring Boot application starts, a background job periodically re-subscribes every
 * listener held by the Spring Cloud registry. run calls initExecutors, which creates a single
 * daemon-thread scheduler, schedules scheduleServiceNamesLookup with a fixed delay and registers a
 * shutdown hook that stops the pool. Each lookup walks the registry's listener-to-URL map,
 * resolves the service names for each URL and passes them to doSubscribe. The bean exists only
 * when DubboCloudSubscribeServiceCondition matches and WeaverSpringCloudRegistry is on the
 * classpath.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.subscribe;

import com.alibaba.nacos.common.utils.ThreadUtils;
import com.zalmevel.framework.common.constant.ApplicationRunnerOrder;
import com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.ServiceManageUtil;
import com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.WeaverSpringCloudRegistry;
import com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.WeaverSpringCloudRegistryFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.registry.NotifyListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 核心代码包括：
 * <p>
 * {@link #run(ApplicationArguments) } 会把整个调度实例运行起来
 * <p>
 * {@link #shutdown() } shutdown应该是调度实例停止的时机
 */
@Order(ApplicationRunnerOrder.DUBBO_CLOUD_SUBSCRIBE_SERVICE)
@Component("__dubboCloudSubscribeService__")
@Conditional(value = DubboCloudSubscribeServiceCondition.class)
@ConditionalOnClass(WeaverSpringCloudRegistry.class)
public class DubboCloudSubscribeServiceRunner implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(DubboCloudSubscribeServiceRunner.class);
    /**
     * Seconds, read from a system property with a default of 30, and used both as the first delay
     * and as the gap between runs; with the property set to 10, the first lookup starts 10 seconds
     * after startup.
     */
    private static final long LOOKUP_INTERVAL = Long.getLong("weaver.framework.service.name.lookup.interval", 30);
    /**
     * Volatile so the shutdown hook thread sees the executor assigned during run.
     */
    private volatile ScheduledExecutorService scheduledExecutorService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        initExecutors();
    }

    private void initExecutors() {
        // An existing executor is reused, but the scheduling and hook registration below still
        // happen on every call.
        if (scheduledExecutorService == null) {
            // One thread, so lookups never overlap each other.
            scheduledExecutorService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName(WeaverSpringCloudRegistry.class.getName());
                    // Daemon, so this thread does not keep the JVM alive on exit.
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        // With a fixed delay, the next lookup starts LOOKUP_INTERVAL seconds after the previous
        // one finishes, not on a fixed rate.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                scheduleServiceNamesLookup();
            }
        }, LOOKUP_INTERVAL, LOOKUP_INTERVAL, TimeUnit.SECONDS);
        ThreadUtils.addShutdownHook(new Runnable() {
            @Override
            public void run() {
                shutdown();
            }
        });
    }

    public void shutdown() {
        // Throwable is caught so a failure while stopping the pool is logged instead of escaping
        // the shutdown hook.
        try {
            ThreadUtils.shutdownThreadPool(scheduledExecutorService);
        } catch (Throwable e) {
            log.error("shutdown has error : {}", e);
        }
    }

    private void scheduleServiceNamesLookup() {
        // The catch matters because an exception escaping a scheduleWithFixedDelay task cancels
        // all its later runs.
        try {
            WeaverSpringCloudRegistry springCloudRegistry = WeaverSpringCloudRegistryFactory.getSpringCloudRegistry();
            // Without a registry this round does nothing, and the next one tries again.
            if (springCloudRegistry != null) {
                ConcurrentHashMap<NotifyListener, URL> notifyListeners = springCloudRegistry.getNotifyListeners();
                notifyListeners.forEach((notifyListener, url) -> {
                    //获取调用远程服务的所有应用名
                    Set<String> serviceNames = ServiceManageUtil.getServiceNames(url);
                    springCloudRegistry.doSubscribe(url, notifyListener, serviceNames);
                });
            }
        } catch (Exception e) {
            log.error("", e);
        }

    }
}
