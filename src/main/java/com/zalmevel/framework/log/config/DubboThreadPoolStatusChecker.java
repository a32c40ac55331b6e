/*
 * Periodically logs the state of each Dubbo service thread pool. After Spring builds the bean,
 * init starts one daemon thread that calls check and then sleeps 5000 ms, repeating until it is
 * interrupted. destroy interrupts that thread through the shared volatile checkerThread field.
 * check fetches the default ExecutorRepository extension, reads its private data map by
 * reflection, takes the entry stored under the executor service component key and writes one info
 * line per port. Any exception inside check is logged, and the loop carries on.
 */
package com.zalmevel.framework.log.config;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.dubbo.common.constants.CommonConstants;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.common.threadpool.manager.DefaultExecutorRepository;
import org.apache.dubbo.common.threadpool.manager.ExecutorRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;

/**
 * Registered only when the Dubbo ExecutorRepository class can be loaded, so the Dubbo types used
 * below are present.
 */
@Configuration
@ConditionalOnClass(name = "org.apache.dubbo.common.threadpool.manager.ExecutorRepository")
public class DubboThreadPoolStatusChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger("sys.dubboThreadPool.log");

    /**
     * Written by init and cleared by destroy; volatile so that destroy, which may run on another
     * thread, sees the thread init started.
     */
    private volatile Thread checkerThread;

    /**
     * Starts one daemon polling thread that logs pool status about every 5000 ms until it is
     * interrupted or the context is destroyed.
     */
    @PostConstruct
    public void init() {
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                check();
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    // Sleep clears the interrupt flag when it throws, so the flag is set again
                    // before break, keeping the interrupt visible to the loop condition.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
        // Daemon, so the poller does not keep the JVM alive if destroy is never called.
        thread.setDaemon(true);
        checkerThread = thread;
        thread.start();
    }

    @PreDestroy
    private void destroy() {
        Thread thread = checkerThread;
        if (thread != null) {
            // Wakes the poller from its sleep, or makes the loop condition fail after the current
            // check.
            thread.interrupt();
            checkerThread = null;
        }
    }

    private void check() {
        try {
            ExecutorRepository executorRepository = ExtensionLoader.getExtensionLoader(ExecutorRepository.class).getDefaultExtension();
            // Only DefaultExecutorRepository is cast and searched for the data field below; any
            // other repository implementation is skipped without logging.
            if (!(executorRepository instanceof DefaultExecutorRepository)) {
                return;
            }
            DefaultExecutorRepository defaultExecutorRepository = (DefaultExecutorRepository)executorRepository;
            Class<?> clazz = defaultExecutorRepository.getClass();
            // 通过反射读取线程池仓库中的线程池集合
            Field field = clazz.getDeclaredField("data");
            // The field is not public, so access must be forced; if the field does not exist,
            // NoSuchFieldException is raised and logged by the outer catch.
            field.setAccessible(true);
            // Outer keys are component names, and the inner map is keyed by port.
            ConcurrentMap<String, ConcurrentMap<Integer, ExecutorService>> data =  (ConcurrentMap<String, ConcurrentMap<Integer, ExecutorService>>) field.get(defaultExecutorRepository);
            if (data == null) {
                return;
            }
            ConcurrentMap<Integer, ExecutorService> map = data.get(CommonConstants.EXECUTOR_SERVICE_COMPONENT_KEY);
            if (map != null) {
                for (Integer port : map.keySet()) {
                    // Entries keyed Integer.MAX_VALUE are left out of the report.
                    if (Integer.MAX_VALUE == port) {
                        continue;
                    }
                    ExecutorService es = map.get(port);
                    // If an executor is not a ThreadPoolExecutor, this cast throws and the outer
                    // catch ends this round at that port.
                    ThreadPoolExecutor tp = (ThreadPoolExecutor) es;

                    String prefix = "";
                    prefix = prefix + "[type:dubboThreadPool],";
                    prefix = prefix + "[port:" + port + "],";
                    prefix = prefix + "[maxPoolSize:" + tp.getMaximumPoolSize() + "],";
                    prefix = prefix + "[activeSize:" + tp.getActiveCount() + "],";
                    prefix = prefix + "[poolSize:" + tp.getPoolSize() + "],";
                    prefix = prefix + "[waitSize:" + tp.getQueue().size() + "],";
                    prefix = prefix + "[coreSize:" + tp.getCorePoolSize() + "],";
                    prefix = prefix + "[completeTaskSize:" + tp.getCompletedTaskCount() + "]";
                    // A line looks like
                    // [type:dubboThreadPool],[port:20880],[maxPoolSize:200],[activeSize:3],...
                    // followed by the current epoch milliseconds.
                    prefix = prefix + "[launchTime:" + System.currentTimeMillis() + "]";

                    LOGGER.info(prefix);
                }
            }
        } catch (Exception e) {
            // Logs with an empty message plus the stack trace; the polling loop continues on the
            // next cycle.
            LOGGER.error("", e);
        }
    }
}
