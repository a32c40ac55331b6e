/*
 * Converts the SDK's Instance into Eureka InstanceInfo for registration and heartbeats, and holds
 * small helpers the adapter shares. build fills a builder with the address, a fixed UP status,
 * relative actuator URLs and zero lease timings. It then copies the caller's metadata and adds the
 * instance id and last-dirty timestamp as metadata entries, so the adapter can read them back
 * later from registry listings. buildInstanceInfo finishes that builder and marks the result
 * dirty, while the adapter's heartbeat reuses build and overrides the id and timestamp.
 */
package com.zalmevel.framework.registrycenter.sdk.inner.adapter.eureka;

import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.LeaseInfo;
import com.netflix.appinfo.MyDataCenterInfo;
import com.zalmevel.framework.registrycenter.sdk.client.Instance;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: eureka实例类
 */
public class EurekaInstance {

    /**
     * Separator between the parts of a generated instance id.
     */
    public static final String COLON = ":";

    /**
     * These paths are relative to the instance and are passed to the builder as relative URLs with
     * a null explicit URL.
     */
    public static final String ACTUATOR_PREFIX = "/actuator";
    public static final String STATUS_PAGE_URL_PATH = ACTUATOR_PREFIX + "/info";
    public static final String HOME_PAGE_URL_PATH = "/";
    public static final String HEALTH_CHECK_URL_PATH = ACTUATOR_PREFIX + "/health";

    /**
     * Metadata keys written by build and read back by the adapter when it matches a listed
     * instance by ip and port.
     */
    public static final String INSTANCE_ID = "instanceId";
    public static final String LAST_DIRTY_TIMESTAMP = "lastDirtyTimestamp";

    public static InstanceInfo.Builder build(Instance instance) {
        String serviceName = instance.getServiceId();
        String ip = instance.getIp();
        int port = instance.getPort();
        // Uses the caller's id if it is not blank; otherwise it derives one from ip, service and
        // port.
        String instanceId = getInstanceId(instance.getInstanceId(), serviceName, ip, port);

        InstanceInfo.Builder builder = InstanceInfo.Builder.newBuilder();
        // The IP is used as the host name too, and the service name serves as both the plain and
        // the secure VIP address.
        builder.setAppName(serviceName)
                .setIPAddr(ip)
                .setPort(port)
                .setHostName(ip)
                .setInstanceId(instanceId)
                .setStatus(InstanceInfo.InstanceStatus.UP)
                .setOverriddenStatus(InstanceInfo.InstanceStatus.UNKNOWN)
                .setHomePageUrl(HOME_PAGE_URL_PATH, null)
                .setVIPAddress(serviceName)
                .setSecureVIPAddress(serviceName)
                .setStatusPageUrl(STATUS_PAGE_URL_PATH, null)
                .setHealthCheckUrlsForDeser(HEALTH_CHECK_URL_PATH, null)
                .setLeaseInfo(LeaseInfo.Builder.newBuilder()
                        .setDurationInSecs(0)
                        .setRenewalIntervalInSecs(0).build())
                .setDataCenterInfo(new MyDataCenterInfo(DataCenterInfo.Name.MyOwn));
        Map<String, String> metadata = instance.getMetadata();
        // Null or empty metadata leaves the builder's own map in place, so the two entries added
        // below still have somewhere to go.
        if (metadata != null && !metadata.isEmpty()) {
            builder.setMetadata(metadata);
        }
        builder.add(INSTANCE_ID, instanceId);
        // The timestamp is read from the instance under construction, so the metadata copy matches
        // the instance's own last-dirty value at build time.
        builder.add(LAST_DIRTY_TIMESTAMP, String.valueOf(builder.getRawInstance().getLastDirtyTimestamp()));
        return builder;
    }

    public static InstanceInfo buildInstanceInfo(Instance instance) {
        InstanceInfo instanceInfo = build(instance).build();
        instanceInfo.setIsDirty();
        return instanceInfo;
    }

    public static String getInstanceId(String instanceId, String serviceId, String ip, int port) {
        if (StringUtils.isNotBlank(instanceId)) {
            return instanceId;
        }

        StringBuilder instanceIdStr = new StringBuilder();
        instanceIdStr.append(ip)
                .append(COLON)
                .append(serviceId)
                .append(COLON)
                .append(port);
        return instanceIdStr.toString();
    }

    /**
     * Only 2xx codes count as success: 200 and 204 pass, while 199 and 300 fail.
     */
    public static boolean isSuccess(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }
}
