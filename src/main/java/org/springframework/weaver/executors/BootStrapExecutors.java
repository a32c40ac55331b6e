package org.springframework.weaver.executors;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds five static thread pools for running startup work in parallel, created when the class
 * initializes and shared by every caller. Each uses plain non-daemon threads from Thread::new and
 * lets all threads, core ones included, exit after 10s idle, so the pools hold no threads once
 * work stops. All five share a handler that, on rejection, waits 1s on the submitting thread and
 * resubmits.
 */
public class BootStrapExecutors {

    /**
     * New threads beyond the 10 core threads start only once 5000 tasks are queued. Rejection
     * happens only with 300 threads busy and the queue full. Threads, core ones too, exit after 10s idle.
     */
    public static final ThreadPoolExecutor AOP_ASPECTJ_POOL_EXECUTOR = new ThreadPoolExecutor(10, 300, 10000, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<>(5000), Thread::new,new BootStrapParallelRejectHandler("AOP并行线程池"));


    public static final ThreadPoolExecutor MYBATIS_PARALLEL_EXECUTOR = new ThreadPoolExecutor(10, 300, 10000, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<>(5000), Thread::new,new BootStrapParallelRejectHandler("Mybatis并行初始化线程池"));


    /**
     * Growth from 10 toward 50 threads starts only after 5000 tasks wait; rejection needs 50 busy
     * threads and a full queue.
     */
    public static final ThreadPoolExecutor RUNNER_POOL_EXECUTOR = new ThreadPoolExecutor(10, 50, 10000,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<>(5000), Thread::new,new BootStrapParallelRejectHandler("runner并行执行线程池"));

    /**
     * This deque has capacity Integer.MAX_VALUE, so in practice it never fills, the pool stays at
     * 10 threads and rejection comes only after shutdown.
     */
    public static final ThreadPoolExecutor MYBATIS_ADD_MAPPER_POOL_EXECUTOR = new ThreadPoolExecutor(10, 50, 10000,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<>(), Thread::new, new BootStrapParallelRejectHandler("runner并行执行线程池"));

    /**
     * Up to 300 threads, each exiting after 10s idle, with an unbounded queue, so tasks wait in the queue rather than being
     * rejected by size.
     */
    public static final ThreadPoolExecutor INVOKE_INIT_METHOD_POOL_EXECUTOR = new ThreadPoolExecutor(300, 300,
            10000, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<>(), Thread::new,new BootStrapParallelRejectHandler("bean并行初始化线程池"));

    static {
        // allowCoreThreadTimeOut throws IllegalArgumentException unless keep-alive is positive;
        // the 10000 ms above satisfies that.
        AOP_ASPECTJ_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
        MYBATIS_PARALLEL_EXECUTOR.allowCoreThreadTimeOut(true);
        RUNNER_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
        MYBATIS_ADD_MAPPER_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
        INVOKE_INIT_METHOD_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /**
     * 拒绝策略：打印告警，等待1s后重新提交任务
     */
    private static class BootStrapParallelRejectHandler implements RejectedExecutionHandler {

        private String executorName;

        BootStrapParallelRejectHandler(String executorName) {
            this.executorName = executorName;
        }

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Checking shutdown first makes a closed pool fail at once instead of looping through
            // sleep and resubmit.
            if (executor.isShutdown()) {
                throw new RejectedExecutionException("Executor " + this.executorName + " has been shut down");
            }
            System.out.println("并行任务："+ this.executorName +" 已超过阻塞队列最大值，并进入了拒绝策略，请关注一下设置的阈值========================");
            try {
                System.out.println("阻塞1s后开始重试此任务");
                // The sleep blocks the submitting thread; if the retry is rejected again, this
                // handler runs again and waits another second.
                Thread.sleep(1000L);
                executor.execute(r);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 拒绝策略：直接重新提交任务
     */
    private static class BootStrapParallelNonRejectHandler implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Resubmits at once with no wait and no shutdown check; a second rejection goes to the
            // executor's own handler.
            executor.execute(r);
        }
    }
}
