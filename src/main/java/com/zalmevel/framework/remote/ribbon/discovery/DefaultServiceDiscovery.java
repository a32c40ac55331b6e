/*
 * Caches service instance lists fetched from a Spring DiscoveryClient and refreshes them on a
 * self-rescheduling background task. A name enters the cache only when getInstances first sees a
 * non-empty result for it; the refresh task then re-queries just those cached names.
 * startDiscoveryTask must be called for any refresh to happen, and it runs on the executor built
 * in the constructor.
 */
package com.zalmevel.framework.remote.ribbon.discovery;

import com.zalmevel.framework.remote.common.constant.ApplicationConstant;
import com.zalmevel.framework.remote.properties.ServiceDiscoveryProperties;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.util.CollectionUtils;

public class DefaultServiceDiscovery {

    private static final Logger log = LoggerFactory.getLogger(DefaultServiceDiscovery.class);

    private final ScheduledExecutorService executorService;

    private DiscoveryClient discoveryClient;
    private ServiceDiscoveryProperties.Instance instanceProperties;

    private final Map<String, List<ServiceInstance>> instances = new ConcurrentHashMap<>();


    public DefaultServiceDiscovery(ServiceDiscoveryProperties.Instance instanceProperties, DiscoveryClient discoveryClient) {
        this.instanceProperties = instanceProperties;
        this.discoveryClient = discoveryClient;

        int threadCount = getBeatThreadCount();
        this.executorService = new ScheduledThreadPoolExecutor(threadCount, r -> {
            Thread thread = new Thread(r);
            // Daemon threads keep the refresh pool from holding the JVM open at shutdown.
            thread.setDaemon(true);
            thread.setName("weaver.server.discovery");
            return thread;
        });

    }

    public void startDiscoveryTask() {
        // Schedules one run after getNexTime milliseconds; each run schedules the next, so calling
        // this twice starts two independent chains.
        executorService.schedule(new DiscoveryTask(), instanceProperties.getNexTime(), TimeUnit.MILLISECONDS);
    }

    public List<ServiceInstance> getInstances(String serviceId) {
        if (instances.containsKey(serviceId)) {
            return instances.get(serviceId);
        }

        // A miss queries the DiscoveryClient; null or empty results are returned but not cached,
        // so the next call queries again.
        List<ServiceInstance> serverList = discoveryClient.getInstances(serviceId);
        if (!CollectionUtils.isEmpty(serverList)){
            instances.put(serviceId, serverList);
        }
        return serverList;
    }

    void discoveryInstancesCache() {
        for (String item : instances.keySet()) {
            List<ServiceInstance> serverList = discoveryClient.getInstances(item);
            // An empty refresh keeps the previous list, so a name never leaves the cache once
            // added.
            if (!CollectionUtils.isEmpty(serverList)) {
                instances.put(item, serverList);
            }
        }
    }

    class DiscoveryTask implements Runnable {

        public DiscoveryTask() {
        }

        @Override
        public void run() {
            try {
                if (instanceProperties.isEnabled()) {
                    discoveryInstancesCache();
                }
            } catch (Exception ex) {
                log.error("Default discovery server list is fail", ex);
            } finally {
                // Rescheduling in finally keeps the refresh going after a failure and also while
                // the feature is disabled.
                executorService.schedule(new DiscoveryTask(), instanceProperties.getNexTime(), TimeUnit.MILLISECONDS);
            }
        }
    }

    private Integer getBeatThreadCount() {
        Integer threadCount;
        // A null thread count falls back to DEFAULT_CLIENT_REST_BEAT_THREAD_COUNT.
        if (null == instanceProperties.getThreadCount()) {
            threadCount = ApplicationConstant.DEFAULT_CLIENT_REST_BEAT_THREAD_COUNT;
        } else {
            threadCount = instanceProperties.getThreadCount();
        }
        return threadCount;
    }
}
