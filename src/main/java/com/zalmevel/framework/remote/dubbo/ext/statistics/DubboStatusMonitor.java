/*
 * Reports Dubbo status checks as one MonitorResult of "name=message" lines. On the first monitor
 * call, init takes the thread pool map entry for the configured protocol port out of the default
 * ExecutorRepository and stores it in the DataStore under the executor-service component key,
 * where a thread pool status checker can find it. monitor then asks the ExtensionLoader for the
 * StatusChecker extensions activated for the "status" key and runs each one in turn.
 */
package com.zalmevel.framework.remote.dubbo.ext.statistics;

import com.zalmevel.framework.abstraction.IMonitoryService;
import com.zalmevel.framework.abstraction.MonitorResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.constants.CommonConstants;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.common.status.Status;
import org.apache.dubbo.common.status.StatusChecker;
import org.apache.dubbo.common.store.DataStore;
import org.apache.dubbo.common.threadpool.manager.DefaultExecutorRepository;
import org.apache.dubbo.common.threadpool.manager.ExecutorRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

@Component("___dubbostatus___")
public class DubboStatusMonitor implements IMonitoryService {

    private static final Logger log = LoggerFactory.getLogger(DubboStatusMonitor.class);
    /**
     * Reused on every monitor call to fetch the currently active checkers.
     */
    private final ExtensionLoader<StatusChecker> extensionLoader = ExtensionLoader.getExtensionLoader(StatusChecker.class);
    /**
     * init catches and logs its own exceptions, so this flag becomes true after the first attempt
     * whether or not registration succeeded, and init is not retried.
     */
    private volatile boolean initialized = false;

    @Resource
    private Environment environment;

    @Override
    public List<MonitorResult> monitor() {
        if (!initialized) {
            init();
            initialized = true;
        }
        MonitorResult mr = new MonitorResult();
        mr.setTitle("dubbo-status.properties");
        // The blank URL carries no "status" parameter, so the returned list is made of the
        // checkers activated without naming them.
        List<StatusChecker> checkers = extensionLoader.getActivateExtension(new URL("", "", 0), "status");
        // With no active checker the body stays null and only the title is returned.
        if (!CollectionUtils.isEmpty(checkers)) {
            mr.setBody(new ArrayList<>());
            checkers.forEach(it -> {
                Status status = it.check();
                String message = status.getMessage();
                // A null message gives an empty value; otherwise the level is prefixed, e.g. level
                // OK and message "x" give "level:OK,x".
                if (message == null) {
                    message = "";
                } else {
                    message = "level:" + status.getLevel()+","+message;
                }
                // The key is the checker's simple class name with "StatusChecker" removed and
                // lowercased, e.g. ThreadPoolStatusChecker gives "threadpool=...".
                mr.getBody().add(
                        it.getClass().getSimpleName().replace(StatusChecker.class.getSimpleName(),"").toLowerCase() + "=" + message);
            });
        }
        return Arrays.asList(mr);
    }

    // 将 dubbo 协议端口对应的线程池登记到 DataStore，供线程池状态检查使用
    private void init() {
        ExecutorRepository executorRepository = ExtensionLoader.getExtensionLoader(ExecutorRepository.class)
                .getDefaultExtension();
        try {
            // The cast and the read of the private "data" field work only on
            // DefaultExecutorRepository; a ClassCastException here is caught below and only
            // logged.
            DefaultExecutorRepository defaultExecutorRepository = (DefaultExecutorRepository) executorRepository;
            Field field = ReflectionUtils.findField(DefaultExecutorRepository.class, "data");
            field.setAccessible(true);
            ConcurrentMap<String, ConcurrentMap<Integer, ExecutorService>> data = (ConcurrentMap<String, ConcurrentMap<Integer, ExecutorService>>) field
                    .get(defaultExecutorRepository);
            ConcurrentMap<Integer, ExecutorService> map = data.get(CommonConstants.EXECUTOR_SERVICE_COMPONENT_KEY);
            log.info("dubbo ExecutorService : {}", map);
            // Defaults to 20880 when dubbo.protocol.port is unset; the value must parse as an
            // integer to match the map's Integer keys, and a NumberFormatException is caught
            // below.
            String port = environment.getProperty("dubbo.protocol.port","20880");
            DataStore dataStore = ExtensionLoader.getExtensionLoader(DataStore.class).getDefaultExtension();
            dataStore.put(CommonConstants.EXECUTOR_SERVICE_COMPONENT_KEY, port, map.get(Integer.valueOf(port)));
        } catch (Exception e) {
            // Only the message is logged, and monitor still goes on to run the checkers.
            log.warn("{}", e.getMessage());
        }
    }
}
