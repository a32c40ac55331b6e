/*
 * Implements the registry adapter contract on Eureka. Reads go through the cached discovery client
 * from EurekaUtil, while register, cancel and heartbeat calls go straight to the registry through
 * the shared HTTP client. Listings are turned into SDK Instance objects, and each one is
 * classified by its service id. Deregistration and heartbeats first find the instance in the
 * current listing by ip and port, to recover the instance id and last-dirty timestamp stored in
 * its metadata by EurekaInstance.build. Any response outside 2xx becomes a RuntimeException whose
 * message is the status code.
 */
package com.zalmevel.framework.registrycenter.sdk.inner.adapter.eureka;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.shared.Application;
import com.netflix.discovery.shared.Applications;
import com.netflix.discovery.shared.transport.EurekaHttpClient;
import com.netflix.discovery.shared.transport.EurekaHttpResponse;
import com.zalmevel.framework.registrycenter.sdk.client.Instance;
import com.zalmevel.framework.registrycenter.sdk.client.ServiceType;
import com.zalmevel.framework.registrycenter.sdk.inner.adapter.RegistryCenterAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>基于eureka实现的注册中心适配器</h1>
 */
public class EurekaRegistryCenterAdapter implements RegistryCenterAdapter {

    private static Logger logger = LoggerFactory.getLogger(EurekaRegistryCenterAdapter.class);

    @Override
    public List<String> getServices(ServiceType serviceType) {
        try {
            // Reads the discovery client's locally fetched copy of the registry, not a fresh call
            // to the server.
            Applications applications = EurekaUtil.getEurekaClient().getApplications();
            if (applications == null || applications.getRegisteredApplications() == null) {
                return Collections.emptyList();
            }
            // Only application names are returned, keeping those that serviceType.match accepts.
            return applications.getRegisteredApplications().stream()
                    .map(item -> item.getName()).filter(it -> serviceType.match(it)).collect(Collectors.toList());
        } finally {
        }
    }

    @Override
    public List<Instance> getInstances(String serviceId) {
        try {
            Application application = EurekaUtil.getEurekaClient().getApplication(serviceId);
            if (application == null || application.getInstances() == null) {
                return Collections.emptyList();
            }
            return toInstances(serviceId, application.getInstances());
        } finally {
        }
    }

    @Override
    public List<Instance> getInstances(ServiceType serviceType) {
        try {
            // Runs one getInstances lookup per matching service and joins the results in service
            // order; no services give an empty list.
            final List<Instance> INSTANCE_LIST = new ArrayList<>();
            this.getServices(serviceType)
                    .forEach(serviceId -> INSTANCE_LIST.addAll(getInstances(serviceId)));
            return INSTANCE_LIST;
        } finally {
        }
    }

    private static List<Instance> toInstances(String serviceId, List<InstanceInfo> instanceInfoList) {
        List<Instance> instanceList = new ArrayList<>();
        instanceInfoList.forEach(instanceInfo -> {
            Instance instance = new Instance();
            // Consumer is tested before provider, so an id matching both becomes CONSUMER, and an
            // id matching neither falls back to SERVICE; every instance in the list gets the same
            // type because it depends only on serviceId.
            if (ServiceType.isConsumer(serviceId)) {
                instance.setServiceType(ServiceType.CONSUMER);
            }
            else if (ServiceType.isProvider(serviceId)) {
                instance.setServiceType(ServiceType.PROVIDER);
            }
            else {
                instance.setServiceType(ServiceType.SERVICE);
            }
            instance.setServiceId(serviceId);
            instance.setInstanceId(instanceInfo.getInstanceId());
            instance.setIp(instanceInfo.getIPAddr());
            instance.setPort(instanceInfo.getPort());
            instance.setMetadata(instanceInfo.getMetadata());
            instanceList.add(instance);
        });
        return instanceList;
    }

    @Override
    public void registerInstance(Instance instance) {
        try {
            EurekaHttpClient eurekaHttpClient = EurekaUtil.getEurekaHttpClient();
            // Each registration sends a newly built InstanceInfo, whose id is either the caller's
            // or the generated ip:service:port form.
            EurekaHttpResponse<Void> response = eurekaHttpClient.register(EurekaInstance.buildInstanceInfo(instance));
            if (!EurekaInstance.isSuccess(response.getStatusCode())) {
                throw new RuntimeException(response.getStatusCode() + "");
            }
        } finally {
        }
    }

    @Override
    public void deregisterInstance(Instance instance) {
        try {
            String serviceId = instance.getServiceId();
            // The id comes from the current listing matched by ip and port, not from
            // instance.getInstanceId().
            String instanceId = getInstanceId(serviceId, instance.getIp(), instance.getPort());
            // This is blank when the service has no instances or none matches; the call logs a
            // warning and returns instead of throwing.
            if (StringUtils.isBlank(instanceId)) {
                logger.warn("Instance is not exist.");
                return ;
            }
            EurekaHttpClient eurekaHttpClient = EurekaUtil.getEurekaHttpClient();
            EurekaHttpResponse<Void> response = eurekaHttpClient.cancel(serviceId, instanceId);
            if (!EurekaInstance.isSuccess(response.getStatusCode())) {
                throw new RuntimeException(response.getStatusCode() + "");
            }
        } finally {
        }
    }

    @Override
    public void sendBeat(Instance instance) {
        try {
            String serviceId = instance.getServiceId();
            List<Instance> instances = getInstances(serviceId);
            Map<String, String> metadata = getMetadata(instances, instance.getIp(), instance.getPort());
            // The id and timestamp come from the listed instance's metadata; if none matches, the
            // map is empty and the call logs a warning and returns.
            String instanceId = metadata.get(EurekaInstance.INSTANCE_ID);
            if (StringUtils.isBlank(instanceId)) {
                logger.warn("Not found instance.");
                return ;
            }
            // Rebuilds from the caller's instance but takes the id and last-dirty timestamp from
            // the registry entry, so the heartbeat refers to the entry that is already registered.
            InstanceInfo instanceInfo = EurekaInstance.build(instance)
                    .setInstanceId(instanceId)
                    .setLastDirtyTimestamp(Long.valueOf(metadata.get(EurekaInstance.LAST_DIRTY_TIMESTAMP)))
                    .build();
            EurekaHttpClient eurekaHttpClient = EurekaUtil.getEurekaHttpClient();
            // UNKNOWN is passed as the overridden status, matching the value set in
            // EurekaInstance.build.
            EurekaHttpResponse<InstanceInfo> response = eurekaHttpClient.sendHeartBeat(serviceId, instanceId, instanceInfo, InstanceInfo.InstanceStatus.UNKNOWN);
            if (!EurekaInstance.isSuccess(response.getStatusCode())) {
                throw new RuntimeException(response.getStatusCode() + "");
            }
        } finally {
        }
    }

    /**
     * Returns null for a service with no instances, and also null through the map lookup when no
     * instance matches.
     */
    private String getInstanceId(String serviceId, String ip, int port) {
        List<Instance> instances = getInstances(serviceId);
        if (CollectionUtils.isEmpty(instances)) {
            return null;
        }
        return getMetadata(instances, ip, port).get(EurekaInstance.INSTANCE_ID);
    }

    private Map<String, String> getMetadata(List<Instance> instances, String ip, int port) {
        Map<String, String> metadata = new HashMap<>(4);
        for (Instance instance : instances) {
            // When several listed instances share the ip and port, each later one overwrites the
            // earlier, so the last match wins.
            if (ip.equals(instance.getIp()) && port == instance.getPort()) {
                metadata.put(EurekaInstance.INSTANCE_ID, instance.getInstanceId());
                // The timestamp is read from the metadata entry that EurekaInstance.build added at
                // registration.
                metadata.put(EurekaInstance.LAST_DIRTY_TIMESTAMP, instance.getMetadataValue(EurekaInstance.LAST_DIRTY_TIMESTAMP));
            }
        }
        return metadata;
    }
}
