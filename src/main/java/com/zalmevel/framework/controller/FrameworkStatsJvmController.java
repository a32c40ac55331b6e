/*
 * Collects runtime figures from the platform management beans (times, JVM identity, CPU, threads,
 * class loading, memory pools, garbage collectors) and returns them as one "StatsJvm" row of
 * key=value strings at /stats/jvm/json. The stats4* methods write these figures into the shared
 * insertion-ordered statsMap. getTableRowDataList refreshes and reads that map under a single
 * lock, so concurrent requests can't interleave writes and reads. Each key carries a section
 * prefix such as "memory:", and nested values are maps printed through their toString.
 */
package com.zalmevel.framework.controller;

import com.zalmevel.framework.abstraction.TableRowData;
import com.zalmevel.framework.constant.StatsConstant;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 框架指标（jvm）<br>
 * 
 *
 */
@RestController
public class FrameworkStatsJvmController extends AbstractFrameworkController {
  
    private static final Logger log = LoggerFactory.getLogger(FrameworkStatsJvmController.class);
    
    private static final String PATH_WEB_ROOT="/stats/jvm/web";
    
    private static final String PATH_JSON_ROOT="/stats/jvm/json";
    
    /**
     * Shared by all requests and never cleared: a refresh overwrites keys in place, so the order
     * from the first fill is kept, and a key from a pool or collector that no longer exists stays
     * with its last value.
     */
    private Map<String, Object> statsMap = new LinkedHashMap<String, Object>();

    @Override
    @GetMapping(PATH_WEB_ROOT)
    protected void web(HttpServletResponse response, String param) {
        super.web(response, param);
    }

    @Override
    @ResponseBody
    @GetMapping(PATH_JSON_ROOT)
    protected List<TableRowData> json(String param){
        // The param argument is ignored; every call takes fresh readings.
        return getTableRowDataList();
    }

    @Override
    public List<String> getPaths() {
        return Arrays.asList(PATH_WEB_ROOT,PATH_JSON_ROOT);
    }
    
    private List<TableRowData> getTableRowDataList(){
        List<TableRowData> trdList =new ArrayList<TableRowData>();
        TableRowData trd =new TableRowData();
        trd.setBody(new ArrayList<String>());
        trd.setTitle("StatsJvm");
        // Refreshing and copying happen under the same lock, so a reader never sees a half-updated
        // map.
        synchronized(statsMap){
            stats();
            statsMap.forEach((k,v)->{
                // Values are rendered with toString, so a nested map appears as {init=…, used=…}
                // and a list as […].
                trd.getBody().add(k+"="+v);
            });
        }
        trdList.add(trd);
        return trdList;
    }
    
    /**
     * 指标信息<br>
     * 
     */
    private void stats(){
        // On the first fill, this call order fixes the order of keys in the output.
        stats4Time();
        stats4JVM();
        stats4CPU();
        stats4Thread();
        stats4Classloading();
        stats4Memory();
        stats4GC();
    }
    
    private void stats4Time(){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        // The start and finish constants are formatted as epoch milliseconds, and costTime is
        // their difference in milliseconds.
        statsMap.put("time:startTime",sdf.format(StatsConstant.startTime));
        statsMap.put("time:finishTime",sdf.format(StatsConstant.finishTime));
        statsMap.put("time:costTime",StatsConstant.finishTime-StatsConstant.startTime);
        // Uptime of the JVM in milliseconds.
        statsMap.put("time:upTime",ManagementFactory.getRuntimeMXBean().getUptime());
    }
    
    private void stats4GC(){
        List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
        // With no collector beans the output simply has no gc: keys.
        if(CollectionUtils.isEmpty(gcs)){
            return;
        }
        gcs.forEach(gc->{
            Map<String, Object> gcMap = new LinkedHashMap<String, Object>();
            gcMap.put("collectionCount", gc.getCollectionCount());
            gcMap.put("collectionTime", gc.getCollectionTime());
            // Pool names are joined with commas and no spaces, e.g. two pools give "A,B".
            gcMap.put("memoryPoolNames", Arrays.stream(gc.getMemoryPoolNames()).collect(Collectors.joining(",")));
            
            statsMap.put("gc:"+gc.getName(),  gcMap);
        });
    }
    
    private void stats4Classloading(){
        statsMap.put("classloading:loadedClassCount",ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
        statsMap.put("classloading:totalLoadedClassCount",ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount());
        statsMap.put("classloading:unLoadedClassCount",ManagementFactory.getClassLoadingMXBean().getUnloadedClassCount());
    }
    
    private void stats4Memory(){
        List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();
        if(!CollectionUtils.isEmpty(memoryPools)){
            memoryPools.forEach(memoryPool->{
                // Each pool has its own try, so a failing pool is logged at info and only its
                // entry is skipped.
                try{
                    Map<String, Object> memoryMap = new LinkedHashMap<String, Object>();
                    memoryMap.put("usage", createMemoryUsage(memoryPool.getUsage()));
                    // getCollectionUsage returns null for pools that don't support it;
                    // createMemoryUsage then yields an empty map instead of failing.
                    memoryMap.put("collectionUsage", createMemoryUsage(memoryPool.getCollectionUsage()));
                    memoryMap.put("peakUsage", createMemoryUsage(memoryPool.getPeakUsage()));
                    memoryMap.put("type", memoryPool.getType());
                    memoryMap.put("isValid", memoryPool.isValid());
                    statsMap.put("memory:"+memoryPool.getName(), memoryMap);
                }catch(Throwable e){
                    log.info(e.getMessage());
                }
            });
        }
        statsMap.put("memory:heapMemoryUsage", createMemoryUsage(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage()));
        statsMap.put("memory:nonHeapMemoryUsage", createMemoryUsage(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage()));
        statsMap.put("memory:objectPendingFinalizationCount", ManagementFactory.getMemoryMXBean().getObjectPendingFinalizationCount());
    }
    
    /**
     * Converts byte counts to whole mebibytes by integer division: 5,000,000 bytes gives
     * 5,000,000/1024 = 4882, then 4882/1024 = 4. An undefined max of -1 becomes 0, since -1/1024
     * truncates to 0.
     */
    private Map<String, Object> createMemoryUsage(MemoryUsage memoryUsage){
        // Unlike the other maps, this is a HashMap, so the order of init, used, committed and max
        // in the output is not fixed.
        Map<String, Object> memoryMap =new HashMap<String, Object>();
        try{
            memoryMap.put("init", memoryUsage.getInit()/1024/1024);
            memoryMap.put("used", memoryUsage.getUsed()/1024/1024);
            memoryMap.put("committed", memoryUsage.getCommitted()/1024/1024);
            memoryMap.put("max", memoryUsage.getMax()/1024/1024);
        }catch(Throwable e){
            //ignore
        }
        // On a null usage the first put throws, so the map comes back empty.
        return memoryMap;
    }
    
    private void stats4Thread(){
        statsMap.put("thread:threadCount",ManagementFactory.getThreadMXBean().getThreadCount());
        statsMap.put("thread:daemonThreadCount",ManagementFactory.getThreadMXBean().getDaemonThreadCount());
        statsMap.put("thread:peakThreadCount",ManagementFactory.getThreadMXBean().getPeakThreadCount());
        statsMap.put("thread:totalStartedThreadCount",ManagementFactory.getThreadMXBean().getTotalStartedThreadCount());
    }
    
    private void stats4CPU(){
        statsMap.put("cpu:arch",ManagementFactory.getOperatingSystemMXBean().getArch());
        statsMap.put("cpu:availableProcessors",ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors());
        // The load average is negative when the platform can't provide it.
        statsMap.put("cpu:systemLoadAverage",ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
    }
    
    private void stats4JVM(){
        // The JVM's startup arguments, stored as a list and printed through its toString.
        statsMap.put("jvm:inputArguments",ManagementFactory.getRuntimeMXBean().getInputArguments());
        statsMap.put("jvm:vmName",ManagementFactory.getRuntimeMXBean().getVmName());
        statsMap.put("jvm:vmVendor",ManagementFactory.getRuntimeMXBean().getVmVendor());
        statsMap.put("jvm:vmVersion",ManagementFactory.getRuntimeMXBean().getVmVersion());
    }
}
