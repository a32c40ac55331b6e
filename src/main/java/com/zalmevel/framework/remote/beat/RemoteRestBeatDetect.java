/*
 * Keeps the path-based service list up to date by polling on a timer. startBeat schedules the
 * first BeatTask after the configured delay. Each run calls pullPathServiceList when the beat is
 * enabled and then schedules the next run, so there is always one pending task per chain. The
 * tasks run on a daemon scheduled pool that is built in the constructor.
 */
package com.zalmevel.framework.remote.beat;

import com.zalmevel.framework.remote.properties.ServiceDiscoveryProperties;
import com.zalmevel.framework.remote.ribbon.discovery.ServiceListManage;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteRestBeatDetect {
    private static final Logger log = LoggerFactory.getLogger(RemoteRestBeatDetect.class);
    private final ScheduledExecutorService executorService;
    private ServiceDiscoveryProperties.RestBeat beatProperties;
    private ServiceListManage restServerListManage;
    public RemoteRestBeatDetect(int threadCount, ServiceDiscoveryProperties.RestBeat beatProperties, ServiceListManage restServerListManage) {
        this.beatProperties = beatProperties;
        this.restServerListManage = restServerListManage;
        this.executorService  = new ScheduledThreadPoolExecutor(threadCount,r->{
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName("weaver.ser.rest.beat.sender");
            return thread;
        });
    }

    public void startBeat() {
        // Each call starts a separate chain of tasks, so this is meant to be called once.
        this.executorService.schedule(new BeatTask(), this.beatProperties.getNexTime(), TimeUnit.MILLISECONDS);
    }


    class BeatTask implements Runnable{

        public BeatTask() {
        }

        @Override
        public void run() {
            try{
                if (beatProperties.isEnabled()) {
                    restServerListManage.pullPathServiceList();
                }
            }catch (Exception ex) {
                log.error("RemoteRestBeatDetect Pull Server List By Path is Fail", ex);
            }finally {
                // Rescheduling in finally keeps the loop alive when a pull throws or the beat is
                // disabled. getNexTime is read again on every run, so a new delay in milliseconds
                // applies from the next task.
                executorService.schedule(new BeatTask(), beatProperties.getNexTime(), TimeUnit.MILLISECONDS);
            }
        }
    }
}
