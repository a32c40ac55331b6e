/*
 * Keeps a shared record of provider addresses and the time each was last recorded, and uses it to
 * steer Dubbo failover selection away from recently recorded ("blown") providers. Callers record
 * an invoker with addData, then call select. select takes the normal load-balance pick. Only when
 * the blow feature is on and that pick is still inside its blow time window does it either fail
 * fast, if every invoker is blown, or re-select through smartSelect. All state is static and
 * shared by every service and thread. A daemon cleaner started at class load periodically drops
 * stale entries, and monitor reports settings, counters and map size.
 */
package com.zalmevel.framework.remote.dubbo.ext.loadbalance;

import com.zalmevel.framework.abstraction.IMonitoryService;
import com.zalmevel.framework.abstraction.MonitorResult;
import com.zalmevel.framework.remote.dubbo.ext.cluster.CustomFailoverClusterInvoker;
import com.zalmevel.framework.servicegovernance.sentinel.utils.ServiceGovernanceLogUtil;
import com.zalmevel.framework.servicegovernance.sentinel.webmvc.config.SentinelRuleClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.dubbo.common.Version;
import org.apache.dubbo.common.utils.NetUtils;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.LoadBalance;
import org.apache.dubbo.rpc.support.RpcUtils;
import org.springframework.stereotype.Component;

@Component("___DubboSmartLoadBalance___")
public class DubboSmartLoadBalance implements IMonitoryService {

    static{
        // Runs once per class loader when the class is initialised, so exactly one cleaner chain
        // exists regardless of how many beans are created.
        new DubboSmartLoadBalanceBlowCleanerTask().start();
    }

    /**
     * Maps a provider address (host:port from the invoker URL) to the last time in milliseconds it
     * was recorded. Because the key is the address, every service exposed on the same address
     * shares one entry.
     */
    private static final Map<String, Long> blowDataMap = new ConcurrentHashMap<>();

    /**
     * Incremented by every addData call; monitor shows it as the invocation count.
     */
    private static final AtomicLong blowCount = new AtomicLong();

    private static final AtomicLong smartSelectCount = new AtomicLong();

    private static final AtomicLong cleanerSuccessCount = new AtomicLong();

    private static final AtomicLong cleanerFailedCount = new AtomicLong();



    /**
     * Records or refreshes the address's timestamp. A second call for the same address overwrites
     * the time, so the window restarts from the latest record.
     */
    public static void addData(Invoker invoker) {
        blowCount.incrementAndGet();
        blowDataMap.put(invoker.getUrl().getAddress(),System.currentTimeMillis());
    }


    /**
     * After removal, isHitBlow returns false for this address until addData records it again.
     */
    public static void removeData(Invoker invoker) {
        blowDataMap.remove(invoker.getUrl().getAddress());
    }


    /**
     * The first pick is returned unchanged when the feature is off or the pick is outside its
     * window; in the latter case its entry is also dropped. providers, registryAddress, len and le
     * only feed the error message built when every invoker is blown.
     */
    public static <T> Invoker<T> select(CustomFailoverClusterInvoker<T> clusterInvoker, LoadBalance loadbalance, Invocation invocation, List<Invoker<T>> invokers, List<Invoker<T>> selected,RpcException le,
                                        Set<String> providers, String registryAddress,int len) {

        final Invoker<T> select = clusterInvoker.select(loadbalance, invocation, invokers, selected);

        if(!SentinelRuleClient.isBlowAvailable())
            return select;

        if (!isHitBlow(select)){
            removeData(select);
            return select;
        }

        // Counting blown invokers separates a partly blown list from a fully blown one. With 3
        // invokers and 1 blown, the count is 1 and re-selection proceeds; with 3 of 3 blown, the
        // code throws below.
        int unhealthy = 0;
        for (Invoker<T> item : invokers) {
            if (isHitBlow(item)){
                unhealthy++;
            }
        }
        if (unhealthy == invokers.size()) {

            ServiceGovernanceLogUtil.info("Hit Blow and No available invoker.");

            // The exception keeps the last error's code and prefers its cause as the nested
            // throwable, so callers see the underlying failure rather than this wrapper.
            throw new RpcException(le.getCode(), "Failed to invoke the method "
                    + RpcUtils.getMethodName(invocation) + " in the service " + clusterInvoker.getInterface().getName()
                    + ". Tried " + len + " times of the providers " + providers
                    + " (" + providers.size() + "/" + invokers.size()
                    + ") from the registry " + registryAddress + " on the consumer " + NetUtils.getLocalHost()
                    + " using the dubbo version " + Version.getVersion() + ". Last error is: "
                    + le.getMessage(), le.getCause() != null ? le.getCause() : le);
        }


        return smartSelect(clusterInvoker,select,loadbalance,invocation,invokers,selected,0);

    }

    /**
     * Re-selects recursively, at most invokers.size() times. Each blown pick is added to invoked,
     * which is passed as the already-selected list, and a new pick is taken. Trace with invokers
     * A, B, C and only A blown: time 0 finds A blown, adds A and selects B; time 1 finds B not
     * blown, clears B and returns it. invoked is the caller's selected list, so the additions stay
     * visible to the caller. Once time reaches the list size, the current pick is returned even if
     * it is still blown.
     */
    private static <T> Invoker<T> smartSelect(CustomFailoverClusterInvoker<T> clusterInvoker, Invoker<T> invoker, LoadBalance loadbalance, Invocation invocation, List<Invoker<T>> invokers, List<Invoker<T>> invoked,int time) {

        ServiceGovernanceLogUtil.info("Dubbo smart select [invoker=> serviceKey:{},ip:{},port:{}]",
                invoker.getUrl().getServiceKey(),invoker.getUrl().getIp(),invoker.getUrl().getPort());

        if(time < invokers.size()) {

            if(isHitBlow(invoker)){

                invoked.add(invoker);
                Invoker<T> oldInvoker = invoker;
                invoker = clusterInvoker.select(loadbalance, invocation, invokers, invoked);

                ServiceGovernanceLogUtil.info("Smart select invoker {}:{} (invoker {}:{}) for serviceKey:{}",
                        invoker.getUrl().getIp(),invoker.getUrl().getPort()
                        ,oldInvoker.getUrl().getIp(),oldInvoker.getUrl().getPort(),
                        invoker.getUrl().getServiceKey());

                smartSelectCount.incrementAndGet();

                return smartSelect(clusterInvoker, invoker, loadbalance,invocation, invokers, invoked,++time);
            }else
                removeData(invoker);
        }
        return invoker;
    }

    /**
     * True only when the address has a record whose age is at most the blow window of the
     * invoker's service interface. Example: recorded at 1000 ms, checked at 1500 ms with a 1000 ms
     * window gives 500 <= 1000, a hit.
     */
    private static boolean isHitBlow(Invoker invoker){

        Long lastTime = blowDataMap.get(invoker.getUrl().getAddress());

        if (null == lastTime) {
            return false;
        }

        //每次取都需要判断当前时间与上次记录时间的time window，小于指定的time window则表示能hit blow

        long blowTimeWindow = SentinelRuleClient.getBlowTimeWindow(invoker.getUrl().getServiceInterface());

        return System.currentTimeMillis()-lastTime <= blowTimeWindow;
    }

    /**
     * Builds a single result with one text line per setting or counter. Values are read one after
     * another without locking, so they may reflect slightly different moments.
     */
    public List<MonitorResult> monitor() {

        List<MonitorResult> mrs = new ArrayList<>();
        MonitorResult mr = new MonitorResult();
        mr.setTitle("DubboSmartLoadBalance");
        List<String> body = new ArrayList<>();

        body.add("dubbo smart load balance enabled : "+ SentinelRuleClient.isBlowAvailable());

        body.add("dubbo smart load balance blow cleaner delay : "+ SentinelRuleClient.getDubboSmartLoadbalanceCleanerDelay());

        body.add("invocation count : "+blowCount.get());

        body.add("smart select count : "+smartSelectCount.get());
        body.add("blow datamap size : "+ blowDataMap.size());

        body.add("cleaner success count : "+cleanerSuccessCount.get());

        body.add("cleaner failed count : "+cleanerFailedCount.get());



        mr.setBody(body);
        mrs.add(mr);

        return mrs;
    }


    /**
     * Self-rescheduling one-shot task. start schedules the first run after the configured delay,
     * and each run schedules the next in its finally block. The delay is therefore reread every
     * cycle, and an exception or a disabled feature never ends the chain.
     */
    static class DubboSmartLoadBalanceBlowCleanerTask implements Runnable{

        /**
         * A single daemon thread, so the cleaner never keeps the JVM from exiting.
         */
        private final ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName("dubbo.smartloadbalance.blow.cleaner.task");
            return thread;
        });

        public DubboSmartLoadBalanceBlowCleanerTask() {

        }

        public void start() {
            executorService.schedule(this,SentinelRuleClient.getDubboSmartLoadbalanceCleanerDelay(),TimeUnit.MILLISECONDS);
        }

        @Override
        public void run() {
            // With the feature off, the map is left untouched and no counter moves, but the
            // finally block still reschedules.
            try {
                //如果没开起smart功能，直接不执行
                if(SentinelRuleClient.isBlowAvailable()) {

                    int beforeSize = blowDataMap.size();

                    // Entries are judged against the default window, not the per-service window
                    // that isHitBlow uses; anything newer than the default window is kept.
                    blowDataMap.entrySet().removeIf(
                            entry -> (
                                    System.currentTimeMillis() - entry.getValue() > SentinelRuleClient.getDefaultBlowTimeWindow()
                            )
                    );

                    cleanerSuccessCount.incrementAndGet();

                    // The removed count is the difference of two size reads, taken before and
                    // after the pass.
                    ServiceGovernanceLogUtil.info("clean blow data size : {}",beforeSize-blowDataMap.size());
                }
            } catch (Exception ex) {
                ServiceGovernanceLogUtil.info("Dubbo smart loadBalance blow cleaner failed", ex);

                cleanerFailedCount.incrementAndGet();
            } finally {

                executorService.schedule(this,SentinelRuleClient.getDubboSmartLoadbalanceCleanerDelay(),TimeUnit.MILLISECONDS);
            }
        }
    }



}
