/*
 * Dumps the internal state of each Dubbo RegistryDirectory held as a consumer configuration
 * listener, as one MonitorResult of property-style lines. init reads, once, the static
 * CONSUMER_CONFIGURATION_LISTENER of RegistryDirectory and keeps its private "listeners" list.
 * monitor then formats every directory, reading its forbidden flag and its RouterChain's routers
 * and invokers reflectively and serialising each router and invoker with fastjson. The lines of
 * one directory share the key prefix "serviceKey[registryProtocol]" and are sorted as a group.
 */
package com.zalmevel.framework.remote.dubbo.ext.statistics;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.abstraction.IMonitoryService;
import com.zalmevel.framework.abstraction.MonitorResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.registry.integration.RegistryDirectory;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.cluster.Router;
import org.apache.dubbo.rpc.cluster.RouterChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component("___registrydirectory___")
public class RegistryDirectoryMonitor implements IMonitoryService {

    private static final Logger log = LoggerFactory.getLogger(RegistryDirectoryMonitor.class);

    private static final String DUBBO_REGISTRYDIRECTORY_FILE = "weaver-framework-dubbo-registrydirectory.properties";

    /**
     * The same list object the listener field refers to, so each call sees its current contents;
     * it stays null until a lookup returns a list.
     */
    private List<RegistryDirectory> directories;

    @Override
    public List<MonitorResult> monitor() {
        MonitorResult mr = new MonitorResult();
        mr.setTitle(DUBBO_REGISTRYDIRECTORY_FILE);
        init();
        // A null lookup yields a result with a title only, and the next call tries init again.
        if (directories == null) {
            return Arrays.asList(mr);
        }
        mr.setBody(getRegistryDirectoryLines());
        return Arrays.asList(mr);
    }

    private List<String> getRegistryDirectoryLines() {
        List<String> lines = new ArrayList<>();

        // 通过反射读取 RegistryDirectory 及 RouterChain 的内部字段
        for (RegistryDirectory it : directories) {

            URL consumerUrl = it.getConsumerUrl();
            if (consumerUrl == null) {
                log.warn("No found consumerUrl for : {}, registry url : {}", it, it.getUrl());
                continue;
            }
            //interface
            String serviceKey = consumerUrl.getServiceKey();
            String registryProtocol = it.getUrl().getProtocol();
            // E.g. service key "DemoService" and registry protocol "zookeeper" give the prefix
            // "DemoService[zookeeper]".
            String k = serviceKey+"["+registryProtocol+"]";

            List<String> subLines = new ArrayList<>();

            subLines.add(k+"="+it);
            subLines.add(k+"[consumerUrl]="+consumerUrl);

            Object forbidden = findFieldValue(it, "forbidden");
            subLines.add(k+"[forbidden]="+forbidden);

            RouterChain routerChain = it.getRouterChain();
            // A null routers or invokers list simply adds no lines for that part.
            List<Router> routerChainRouters = (List<Router>) findFieldValue(routerChain, "routers");
            if(routerChainRouters != null) {
                for (int i = 0; i < routerChainRouters.size(); i++) {
                    Router router = routerChainRouters.get(i);
                    subLines.add(k+"[routerChain][routers]["+i+"]["+router.getClass().getName()+"]="+JSON.toJSONString(router));
                }
            }
            List<Invoker> routerChainInvokers = (List<Invoker>) findFieldValue(routerChain, "invokers");
            if(routerChainInvokers != null) {
                for (int i = 0; i < routerChainInvokers.size(); i++) {
                    Invoker invoker = routerChainInvokers.get(i);
                    subLines.add(k+"[routerChain][invokers]["+i+"]="+JSON.toJSONString(invoker));
                }
            }

            // Sorting before appending the blank separator keeps it last; "k=..." sorts first
            // since '=' precedes '[', and indexes sort as text, so index 10 comes before 2.
            Collections.sort(subLines);
            subLines.add("");
            lines.addAll(subLines);
        }

        return lines;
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
        // Reads an instance field of obj; the overload below takes a Class and reads a static
        // field by passing null to Field.get.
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
