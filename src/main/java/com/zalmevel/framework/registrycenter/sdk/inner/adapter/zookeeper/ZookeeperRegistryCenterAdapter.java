/*
 * Maps a generic service registry onto ZooKeeper nodes. Services registered here are stored as
 * ephemeral JSON nodes under /services/<serviceId>/<uuid>, and Dubbo entries are read from
 * /dubbo/<service>/providers or /consumers. A query first turns a ServiceType into parent node
 * paths through getServiceIds, then reads each child through getInstances and toInstances, which
 * fill Instance objects from JSON or from raw node data. Registration, deregistration and
 * heartbeats look up the service's current instances and match them by ip and port. Each call
 * fetches its client from ZookeeperUtil.getZkClient, and the class keeps no client field.
 */
package com.zalmevel.framework.registrycenter.sdk.inner.adapter.zookeeper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.framework.registrycenter.sdk.client.Instance;
import com.zalmevel.framework.registrycenter.sdk.client.ServiceType;
import com.zalmevel.framework.registrycenter.sdk.inner.adapter.RegistryCenterAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.apache.commons.collections.CollectionUtils;
import org.apache.curator.utils.ZKPaths;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.cloud.zookeeper.serviceregistry.ServiceInstanceRegistration;

public class ZookeeperRegistryCenterAdapter implements RegistryCenterAdapter {
    private static Logger logger = LoggerFactory.getLogger(ZookeeperRegistryCenterAdapter.class);
    private static final String SERVICE_ROOT_PATH = "/services";
    private static final String DUBBO_ROOT_PATH = "/dubbo";
    private static final String SUFFIX_CONSUMER = "/consumers";
    private static final String SUFFIX_PROVIDER = "/providers";

    @Override
    public List<String> getServices(ServiceType serviceType) {
        try {
            return getServiceIds(ZookeeperUtil.getZkClient(), serviceType);
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    public List<Instance> getInstances(ServiceType serviceType) {
        try {
            ZkClient zkClient = ZookeeperUtil.getZkClient();
            // Each id is a full parent path, such as /dubbo/com.Foo/providers, so it can be listed
            // directly for children.
            List<String> serviceIds = getServiceIds(zkClient, serviceType);
            List<Instance> instanceList = new ArrayList<>();
            serviceIds.forEach(serviceId -> {
                instanceList.addAll(getInstances(zkClient, serviceType, serviceId));
            });
            return instanceList;
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    public List<Instance> getInstances(String serviceId) {
        try {
            // No type is passed, so toInstances derives SERVICE from the /services prefix. The
            // returned service id is then replaced by the name stored in each node.
            return getInstances(ZookeeperUtil.getZkClient(), null, SERVICE_ROOT_PATH + "/" + serviceId);
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    @SneakyThrows
    public void registerInstance(Instance instance) {
        // Any existing node of this service with the same ip and port makes the call a no-op, so
        // repeated registrations add no duplicate nodes.
        if (isExists(instance)) {
            return;
        }
        // The UUID serves as both the registration id and the child node name.
        String id = UUID.randomUUID().toString();
        ServiceInstanceRegistration registration = buildRegistration(instance, id);
        String servicePath = ZKPaths.makePath(SERVICE_ROOT_PATH, instance.getServiceId());
        String path = ZKPaths.makePath(servicePath, id);
        ObjectMapper mapper = new ObjectMapper();
        // Jackson writes the ServiceInstance as JSON. toInstances later reads it back by the keys
        // address, port, name and payload.metadata.
        String data = mapper.writeValueAsString(registration.getServiceInstance());
        ZkClient zkClient = ZookeeperUtil.getZkClient();
        // The ephemeral child needs its persistent parent (and /services) to exist first.
        boolean servicePathExists = zkClient.exists(servicePath);
        if (!servicePathExists) {
            zkClient.createPersistent(servicePath, true);
        }
        // instance node disappears when the session ends
        zkClient.createEphemeral(path, data);
    }

    private ServiceInstanceRegistration buildRegistration(Instance instance, String id) {
        String serviceId = instance.getServiceId();
        ZookeeperInstance zookeeperInstance =
                new ZookeeperInstance(serviceId + "-1", serviceId, addMetadata(instance.getMetadata()));
        ServiceInstanceRegistration.RegistrationBuilder builder = ServiceInstanceRegistration.builder()
                .id(id)
                .address(instance.getIp())
                .port(instance.getPort())
                .registrationTimeUTC(System.currentTimeMillis())
                .name(serviceId)
                .payload(zookeeperInstance)
                .defaultUriSpec();
        return builder.build();
    }

    /**
     * A non-null map belongs to the caller and is changed in place, so the Instance's own metadata
     * gains the key. A null map is replaced with a new one.
     */
    private Map<String, String> addMetadata(Map<String, String> metadata) {
        if (metadata == null) {
            metadata = new HashMap<>(4);
        }
        metadata.put("instance_status", "UP");
        return metadata;
    }

    /**
     * Deletes the nodes of this endpoint (ip plus port) only, so the service's other instances
     * stay. Deleting nothing becomes a RuntimeException.
     */
    @Override
    public void deregisterInstance(Instance instance) {
        try {
            ZkClient zkClient = ZookeeperUtil.getZkClient();
            boolean result = false;
            for (Instance ins : getInstances(instance.getServiceId())) {
                if (ins.getIp().equals(instance.getIp()) && ins.getPort() == instance.getPort()) {
                    // instanceId holds the full node path, such as /services/order-svc/<uuid>, so
                    // it goes straight to delete. The |= keeps result true once any delete
                    // succeeds.
                    result |= zkClient.delete(ins.getInstanceId());
                }
            }
            if (!result) {
                throw new RuntimeException("Zookeeper deregister fail.");
            }
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    public void sendBeat(Instance instance) {
        try {
            // The instance node is ephemeral and disappears with its session. When a beat finds no
            // node with this ip and port, it logs a warning and registers the instance again under
            // a fresh UUID.
            if (!isExists(instance)) {
                logger.warn("Send beat serviceId {} ip {} port {}", instance.getServiceId(), instance.getIp(),
                        instance.getPort());
                registerInstance(instance);
            }
        } catch (Throwable ex) {
            throw ex;
        }
    }

    private boolean isExists(Instance instance) {
        String serviceId = instance.getServiceId();
        List<Instance> instances = getInstances(serviceId);
        // A null or empty list means the service has no nodes yet.
        if (CollectionUtils.isEmpty(instances)) {
            return false;
        }
        for (Instance ins : instances) {
            if (ins.getIp().equals(instance.getIp()) && ins.getPort() == instance.getPort()) {
                return true;
            }
        }
        return false;
    }

    private List<Instance> getInstances(ZkClient zkClient, ServiceType serviceType, String serviceId) {
        List<String> zkInstanceList = null;
        try {
            // serviceId here is a whole parent path, not a bare name.
            zkInstanceList = zkClient.getChildren(serviceId);
        } catch (ZkNoNodeException ex) {
            // a missing node is treated as having no instances
        }

        if (zkInstanceList == null) {
            return Collections.emptyList();
        }
        List<Instance> instanceList = new ArrayList<>();
        zkInstanceList.forEach(instance -> {
            String instanceId = serviceId + "/" + instance;
            List<Instance> instances = toInstances(serviceType, serviceId, instanceId,
                    zkClient.readData(instanceId));
            // Instances equal, by Instance.equals, to ones already collected are skipped.
            if (!instanceList.containsAll(instances)) {
                instanceList.addAll(instances);
            }
        });
        return instanceList;
    }

    private List<String> getServiceIds(ZkClient zkClient, ServiceType serviceType) {
        try {
            List<String> rootPaths = new ArrayList<>();
            String pathSuffix = "";
            // ALL lists both roots with no suffix, giving ids such as /services/order-svc and
            // /dubbo/com.Foo.
            if (serviceType == ServiceType.ALL) {
                rootPaths.add(SERVICE_ROOT_PATH);
                rootPaths.add(DUBBO_ROOT_PATH);
            } else if (serviceType == ServiceType.CONSUMER) {
                rootPaths.add(DUBBO_ROOT_PATH);
                pathSuffix = SUFFIX_CONSUMER;
            } else if (serviceType == ServiceType.PROVIDER) {
                rootPaths.add(DUBBO_ROOT_PATH);
                pathSuffix = SUFFIX_PROVIDER;
            } else {
                rootPaths.add(SERVICE_ROOT_PATH);
            }
            List<String> serviceIdList = new ArrayList<>();
            for (String rootPath : rootPaths) {
                List<String> zkServiceList = null;
                try {
                    zkServiceList = zkClient.getChildren(rootPath);
                } catch (ZkNoNodeException ex) {
                    // a missing root path is skipped
                }
                if (zkServiceList == null) {
                    continue;
                }
                for (String zkService : zkServiceList) {
                    // For example, under CONSUMER, child com.Foo of /dubbo becomes
                    // /dubbo/com.Foo/consumers.
                    serviceIdList.add(rootPath + "/" + zkService + pathSuffix);
                }
            }
            return serviceIdList;
        } catch (Throwable ex) {
            throw ex;
        }
    }

    private static List<Instance> toInstances(ServiceType serviceType, String serviceId, String instanceId,
            String instanceData) {
        List<Instance> instanceList = new ArrayList<>();
        Instance instance = new Instance();
        // without an explicit type, derive it from the path
        if (serviceType == null) {
            if (serviceId.endsWith(SUFFIX_PROVIDER)) {
                serviceType = ServiceType.PROVIDER;
            } else if (serviceId.endsWith(SUFFIX_CONSUMER)) {
                serviceType = ServiceType.CONSUMER;
            } else {
                serviceType = ServiceType.SERVICE;
            }
        }
        instance.setServiceType(serviceType);
        instance.setServiceId(serviceId);
        instance.setInstanceId(instanceId);
        if (serviceId.startsWith(DUBBO_ROOT_PATH)) {
            // Node data under /dubbo is stored as the ip exactly as read. Port and metadata stay
            // unset.
            instance.setIp(instanceData);
        } else {
            JSONObject oInstance = JSON.parseObject(instanceData);
            // If the data parses to null, the instance keeps only its type, service id and
            // instance id.
            if (oInstance != null) {
                instance.setIp((String) oInstance.get("address"));
                instance.setPort((Integer) oInstance.get("port"));
                // For nodes written by registerInstance, name is the plain service id, so the path
                // form (such as /services/order-svc) is replaced by order-svc.
                instance.setServiceId(oInstance.getString("name"));
                instance.setMetadata((Map<String, String>) ((Map<String, Object>) oInstance.get("payload")).get("metadata"));
            }
        }
        instanceList.add(instance);
        return instanceList;
    }
}
