/*
 * On the first application-ready event, publishes a RemoteServiceEvent carrying the discovery
 * properties and the service list manager, then logs which beats are enabled. Later ready events
 * are ignored. If no manager was given to the constructor, it is taken from the event's
 * application context.
 */
package com.zalmevel.framework.remote.web;

import com.zalmevel.framework.remote.event.RemoteServiceEvent;
import com.zalmevel.framework.remote.properties.ServiceDiscoveryProperties;
import com.zalmevel.framework.remote.ribbon.discovery.ServiceListManage;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;

/**
 * 服务列表观察: 应用就绪后发布{@link RemoteServiceEvent}, 由它启动 rest-beat(path列表) 与 rpc-beat(接口列表) 的定时拉取
 */
public class ServiceWatch implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger log = LoggerFactory.getLogger(ServiceWatch.class);

    private final ServiceDiscoveryProperties serviceDiscoveryProperties;

    private ServiceListManage serviceListManage;

    /**
     * This flag is shared by all events this listener receives, so the event is published once per
     * listener instance.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    public ServiceWatch(ServiceDiscoveryProperties serviceDiscoveryProperties) {
        // Here the manager is left null and is looked up from the context when the ready event
        // arrives.
        this(serviceDiscoveryProperties, null);
    }

    public ServiceWatch(ServiceDiscoveryProperties serviceDiscoveryProperties, ServiceListManage serviceListManage) {
        this.serviceDiscoveryProperties = serviceDiscoveryProperties;
        this.serviceListManage = serviceListManage;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // 父子上下文都会收到就绪事件, 只启动一次
        if (!started.compareAndSet(false, true)) {
            return;
        }
        if (null == serviceListManage) {
            // getBean fails if the context has no ServiceListManage bean. The flag is already set
            // by then, so no later event retries the lookup.
            serviceListManage = event.getApplicationContext().getBean(ServiceListManage.class);
        }
        // The event is published on the context that became ready.
        event.getApplicationContext().publishEvent(new RemoteServiceEvent(this, serviceDiscoveryProperties, serviceListManage));
        log.info("Service watch started, rest beat->[{}], rpc beat->[{}]", serviceDiscoveryProperties.getRestBeat().isEnabled(),
                serviceDiscoveryProperties.getRpcBeat().isEnabled());
    }
}
