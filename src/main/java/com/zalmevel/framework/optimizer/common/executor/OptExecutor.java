/*
 * Gives named thread pools that run tasks either on a fixed-size pool created at the first submit
 * or, in sync mode, directly on the caller's thread, and lets callers wait for the pooled tasks.
 * getExecutor caches one instance per name. Every constructed instance, cached or not, is also
 * registered in a static set that print walks. Pool size is the processor count times a per-name
 * factor from OptConfig unless a size is given, and futures pile up until await collects and
 * clears them.
 */
package com.zalmevel.framework.optimizer.common.executor;

import com.zalmevel.framework.optimizer.common.config.OptConfig;
import com.zalmevel.framework.optimizer.common.log.OptLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class OptExecutor {

    /**
     * Filled by the no-argument constructor that every other constructor calls; nothing in this
     * class removes entries.
     */
    private static final Set<OptExecutor> executors = Collections.synchronizedSet(new HashSet<>());

    private static final Map<String, OptExecutor> executorMap = new ConcurrentHashMap<>();

    private static final String defaultPoolName = "opt";

    public static OptExecutor getExecutor() {
        return getExecutor(defaultPoolName);
    }

    /**
     * Double-checked lookup: the unlocked get serves the common case, and the second get under the
     * class lock keeps two racing callers from creating two executors for one name.
     */
    public static OptExecutor getExecutor(String poolName) {
        OptExecutor optExecutor = executorMap.get(poolName);
        if (optExecutor != null) {
            return optExecutor;
        }
        synchronized (OptExecutor.class) {
            optExecutor = executorMap.get(poolName);
            if (optExecutor != null) {
                return optExecutor;
            }
            optExecutor = new OptExecutor(poolName);
            executorMap.put(poolName, optExecutor);
        }
        return optExecutor;
    }

    private ExecutorService es;

    private String poolName;

    private int poolSize;

    /** 是否同步执行的标识，默认false，表示异步执行 */
    private boolean sync = false;

    /**
     * Futures of pooled tasks not yet collected by await; guarded by this instance's lock.
     */
    private List<Future> futures = new ArrayList<>();

    /**
     * Executors whose pool has not been created yet are listed but counted in neither total; a
     * pool that is shut down but still finishing tasks counts as running.
     */
    public static void print() {
        OptLog.log(OptExecutor.class, "***************************Optimizer Executor Start***************************");
        int terminatedCount = 0;
        int runningCount = 0;
        for (OptExecutor executor : executors) {
            OptLog.log(OptExecutor.class, "* " + executor.getInfo());
            if (executor.es != null) {
                if (executor.es.isTerminated()) {
                    terminatedCount++;
                } else {
                    runningCount++;
                }
            }
        }
        OptLog.log(OptExecutor.class, "**** terminated count:" + terminatedCount + ", running count : " + runningCount);
        OptLog.log(OptExecutor.class, "***************************Optimizer Executor Stop ***************************");
    }

    /**
     * 线程池因子，参见OptConfig中相关配置
     * @param key 线程池名称
     * @return 因子，未配置时为2
     */
    private int getFactor(String key) {
        // Example: with 8 processors and no entry for the pool name, the size is 8 * 2 = 16; a
        // non-numeric entry makes Integer.parseInt throw NumberFormatException.
        return OptConfig.get(key) == null ? 2 : Integer.parseInt(OptConfig.get(key));
    }

    private static void addExecutor(OptExecutor executor) {
        executors.add(executor);
    }

    /**
     * Runs first in every other constructor, so each instance is registered and gets a
     * default-pool size that the caller may then overwrite.
     */
    public OptExecutor() {
        poolName = defaultPoolName;
        poolSize = Runtime.getRuntime().availableProcessors() * getFactor(defaultPoolName);
        sync = false;
        addExecutor(this);
    }
    public OptExecutor(String poolName, boolean sync) {
        this();
        this.poolName = poolName;
        this.sync = sync;
        this.poolSize = Runtime.getRuntime().availableProcessors() * getFactor(this.poolName);
    }
    /**
     * The size is used as given; a size below 1 makes ThreadPoolExecutor's constructor throw
     * IllegalArgumentException at the first submit.
     */
    public OptExecutor(String poolNamePrefix, int poolSize, boolean sync) {
        this();
        this.poolName = poolNamePrefix;
        this.poolSize = poolSize;
        this.sync = sync;
    }

    public OptExecutor(String poolNamePrefix) {
        this();
        this.poolName = poolNamePrefix;
        this.poolSize = Runtime.getRuntime().availableProcessors() * getFactor(this.poolName);
    }

    public OptExecutor(boolean sync) {
        this();
        this.sync = sync;
    }

    public void submit(Runnable r) {
        synchronized (this) {
            if (this.es == null) {
                // Core and maximum sizes are equal and the queue is unbounded, so tasks beyond
                // poolSize wait in the queue instead of being rejected.
                es = new ThreadPoolExecutor(this.poolSize, this.poolSize,
                        60L, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        new DefaultThreadFactory(this.poolName));
            }
        }
        if (sync) {
            // In sync mode the task runs on the caller's thread, so its exception reaches the
            // caller directly and no future is recorded for await.
            r.run();
        } else {
            Future future = es.submit(() -> r.run());
            synchronized (this) {
                futures.add(future);
            }
        }
    }

    public void await() {
        get(futures);
    }

    private void get(List<Future> futures) {
        List<Future> pending;
        synchronized (this) {
            // Copying under the lock lets submit keep appending while this thread blocks; tasks
            // added after the copy are not waited on by this call.
            pending = new ArrayList<>(futures);
        }
        try {
            for (Future future : pending) {
                // On a failed task the ExecutionException is rethrown unchecked. The awaited
                // futures are removed from the list either way.
                future.get();
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            synchronized (this) {
                // Removes the whole snapshot, so after a failure the futures after the failing one
                // are neither waited on nor kept.
                futures.removeAll(pending);
            }
        }
    }

    /** 不包装地抛出受检异常 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Erasure turns the cast to T into no cast, so a checked exception leaves without being
        // declared; the RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) t;
    }

    static class DefaultThreadFactory implements ThreadFactory {
        /**
         * Shared by all factories, so each created pool gets its own number, giving thread names
         * such as opt-pool-1-thread-3.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        DefaultThreadFactory(String _namePrefix) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = _namePrefix + "-pool-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // Stack size 0 means the JVM default. Threads are forced to non-daemon at normal
            // priority, so live pool threads keep the JVM running until shutdownNow.
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    public String getInfo() {
        return poolName + "=>" + es;
    }

    public void shutdownNow() {
        if (es != null) {
            // The instance stays cached and registered, so a later submit reaches the stopped pool
            // and the default rejection policy throws RejectedExecutionException.
            es.shutdownNow();
        }
    }

}
