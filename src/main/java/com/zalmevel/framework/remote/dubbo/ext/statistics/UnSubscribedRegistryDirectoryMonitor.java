/*
 * Lists the consumer subscriptions whose RouterChain currently holds no provider invokers. init
 * reads, once, the "listeners" list from RegistryDirectory's static
 * CONSUMER_CONFIGURATION_LISTENER, and monitor walks those directories. For each directory it
 * reads the RouterChain's private "invokers" field and adds a three-line block only when that list
 * is null or empty. Directories that still have invokers, and those with no consumer URL, add
 * nothing to the result.
 */
package com.zalmevel.framework.remote.dubbo.ext.statistics;

import com.zalmevel.framework.abstraction.IMonitoryService;
import com.zalmevel.framework.abstraction.MonitorResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.registry.integration.RegistryDirectory;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.cluster.RouterChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

@Component("___unSubscribedRegistryDirectory___")
public class UnSubscribedRegistryDirectoryMonitor implements IMonitoryService {

    private static final Logger log = LoggerFactory.getLogger(UnSubscribedRegistryDirectoryMonitor.class);

    private static final String DUBBO_REGISTRYDIRECTORY_FILE = "weaver-framework-dubbo-unsubscribe-registrydirectory.properties";

    /**
     * Stays null until the lookup returns a list and is then kept for later calls.
     */
    private List<RegistryDirectory> directories;

    @Override
    public List<MonitorResult> monitor() {
        MonitorResult mr = new MonitorResult();
        mr.setTitle(DUBBO_REGISTRYDIRECTORY_FILE);
        init();
        // Only a null list gives a result without a body; when every subscription has invokers the
        // body is an empty list.
        if (directories == null) {
            return Arrays.asList(mr);
        }
        mr.setBody(getRegistryDirectoryLines());
        return Arrays.asList(mr);
    }

    private List<String> getRegistryDirectoryLines() {
        List<String> lines = new ArrayList<>();

        // 通过反射读取 RouterChain 的 invokers，列出没有可用提供者的订阅
        for (RegistryDirectory it : directories) {

            URL consumerUrl = it.getConsumerUrl();
            if (consumerUrl == null) {
                log.warn("No found consumerUrl for : {}, registry url : {}", it, it.getUrl());
                continue;
            }

            List<String> subLines = new ArrayList<>();
            RouterChain routerChain = it.getRouterChain();
            List<Invoker> routerChainInvokers = (List<Invoker>) findFieldValue(routerChain, "invokers");
            // CollectionUtils.isEmpty treats null and empty lists alike, so both are reported as
            // "[NULL]".
            if (CollectionUtils.isEmpty(routerChainInvokers)) {
                addSubLines(subLines, consumerUrl, it.getUrl().getProtocol());
            }

            if (subLines.size() > 0) {
                lines.addAll(subLines);
            }
        }

        return lines;
    }

    private void addSubLines(List<String> subLines, URL consumerUrl, String registryProtocol) {
        String serviceKey = consumerUrl.getServiceKey();
        // E.g. "DemoService" via "zookeeper" yields "DemoService[zookeeper][consumerUrl]=...",
        // then "DemoService[zookeeper][routerChain][invokers]=[NULL]", then a blank separator
        // line.
        String k = serviceKey + "[" + registryProtocol + "]";
        subLines.add(k + "[consumerUrl]=" + consumerUrl);

        subLines.add(k+"[routerChain][invokers]"+"=[NULL]");

        subLines.add("");
    }

    @SneakyThrows
    @SuppressWarnings("all")
    private synchronized void init() {
        if (directories == null) {
            Object directoryObj = findFieldValue(RegistryDirectory.class, "CONSUMER_CONFIGURATION_LISTENER");
            directories = (List<RegistryDirectory>) findFieldValue(directoryObj, "listeners");
        }
    }

    @SneakyThrows
    @SuppressWarnings("all")
    private Object findFieldValue(Object obj, String fieldName) {
        Field field = ReflectionUtils.findField(obj.getClass(), fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    @SuppressWarnings("all")
    private Object findFieldValue(Class objCls, String fieldName) throws IllegalAccessException {
        Field field = ReflectionUtils.findField(objCls, fieldName);
        field.setAccessible(true);
        return field.get(null);
    }
}
