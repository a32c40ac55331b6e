/*
 * Reports the Spring Cloud registry's current subscriptions as one monitor entry. monitor() builds
 * a single MonitorResult titled with the subscribe properties file name, and getNotifyListener
 * fills its body from the listener-to-consumer-URL map of the registry held by
 * WeaverSpringCloudRegistryFactory.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.statistics;

import com.zalmevel.framework.abstraction.IMonitoryService;
import com.zalmevel.framework.abstraction.MonitorResult;
import com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.WeaverSpringCloudRegistry;
import com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.WeaverSpringCloudRegistryFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.registry.NotifyListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("___springCloudRegistry___")
public class SpringCloudRegistryMonitor implements IMonitoryService {
    private static final Logger log = LoggerFactory.getLogger(SpringCloudRegistryMonitor.class);

    /**
     * Only used as the result title; no file is read here.
     */
    private static final String DUBBO_SUBSCRIBE_FILE = "weaver-framework-spring-cloud-subscribe.properties";

    @Override
    public List<MonitorResult> monitor() {
        MonitorResult mr = new MonitorResult();
        mr.setTitle(DUBBO_SUBSCRIBE_FILE);
        mr.setBody(getNotifyListener());
        // Arrays.asList returns a fixed-size list, so callers cannot add entries to it.
        return Arrays.asList(mr);
    }

    private List<String> getNotifyListener() {
        WeaverSpringCloudRegistry springCloudRegistry = WeaverSpringCloudRegistryFactory.getSpringCloudRegistry();
        // With no registry the body is an empty list rather than null.
        if (springCloudRegistry == null) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>();
        ConcurrentHashMap<NotifyListener, URL> notifyListeners = springCloudRegistry.getNotifyListeners();
        // Each entry adds two lines, listener then URL, so three listeners give six lines; the
        // map's iteration order is unspecified.
        notifyListeners.forEach((notifyListener, url) -> {
            List<String> subLines = new ArrayList<>();
            subLines.add("[notifyListener]=" + notifyListener);
            subLines.add("[consumerUrl]=" + url);
            result.addAll(subLines);
        });
        return result;
    }
}
