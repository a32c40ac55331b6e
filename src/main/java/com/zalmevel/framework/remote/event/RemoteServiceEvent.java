/*
 * Spring application event whose construction starts heartbeat detection for remote services. The
 * constructor stores the discovery properties and the server list manager, then calls init. init
 * builds and starts a REST detector and an RPC detector, each only when its beat settings are
 * present and enabled. Both detectors receive the same server list manager. A thread count left
 * unset falls back to DEFAULT_CLIENT_REST_BEAT_THREAD_COUNT for either detector.
 */
package com.zalmevel.framework.remote.event;

import com.zalmevel.framework.remote.beat.RemoteRestBeatDetect;
import com.zalmevel.framework.remote.beat.RemoteRpcBeatDetect;
import com.zalmevel.framework.remote.common.constant.ApplicationConstant;
import com.zalmevel.framework.remote.properties.ServiceDiscoveryProperties;
import com.zalmevel.framework.remote.ribbon.discovery.ServiceListManage;

import org.springframework.context.ApplicationEvent;

public class RemoteServiceEvent extends ApplicationEvent {

    private ServiceDiscoveryProperties serDiscoveryProperties;
    private RemoteRestBeatDetect remoteRestBeatDetect;
    private RemoteRpcBeatDetect remoteRpcBeatDetect;
    private ServiceListManage restServerListManage;

    public RemoteServiceEvent(Object source, ServiceDiscoveryProperties serDiscoveryProperties, ServiceListManage restServerListManage) {
        super(source);
        this.serDiscoveryProperties = serDiscoveryProperties;
        this.restServerListManage = restServerListManage;
        // init runs last so that both fields it reads are already assigned; serDiscoveryProperties
        // must be non-null or init throws NullPointerException.
        init();
    }

    /**
     * Each call creates and starts new detectors for the enabled branches and replaces any
     * references held from an earlier call.
     */
    public void init() {
        if (null != serDiscoveryProperties.getRestBeat() && serDiscoveryProperties.getRestBeat().isEnabled()) {
            // getBeatThreadCount calls getRestBeat without a null check, so it is only reached
            // here, after the check above.
            remoteRestBeatDetect = new RemoteRestBeatDetect(getBeatThreadCount(), serDiscoveryProperties.getRestBeat(), restServerListManage);
            remoteRestBeatDetect.startBeat();
        }
        if (null != serDiscoveryProperties.getRpcBeat() && serDiscoveryProperties.getRpcBeat().isEnabled()) {
            Integer rpcThreadCount = serDiscoveryProperties.getRpcBeat().getThreadCount();
            if (null == rpcThreadCount) {
                rpcThreadCount = ApplicationConstant.DEFAULT_CLIENT_REST_BEAT_THREAD_COUNT;
            }
            remoteRpcBeatDetect = new RemoteRpcBeatDetect(rpcThreadCount, serDiscoveryProperties.getRpcBeat(), restServerListManage);
            remoteRpcBeatDetect.startBeat();
        }

    }

    private Integer getBeatThreadCount() {
        Integer threadCount;
        if (null == serDiscoveryProperties.getRestBeat().getThreadCount()) {
            threadCount = ApplicationConstant.DEFAULT_CLIENT_REST_BEAT_THREAD_COUNT;
        } else {
            threadCount = serDiscoveryProperties.getRestBeat().getThreadCount();
        }
        return threadCount;
    }

}
