/*
 * Adapter that builds provider URLs from the metadata each registry-center instance publishes
 * about itself. For every provider application of the consumer's interface, it reads the
 * instance's dubbos JSON map. It takes the entry keyed by the MD5 of the consumer's service key
 * and merges in defaults from the entry keyed by the service name. Matching URLs are collected,
 * and the original addresses are returned when none are found.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.addresslistener;

import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient;
import com.zalmevel.framework.common.util.JsonUtils;
import com.zalmevel.framework.registrycenter.sdk.client.Instance;
import com.zalmevel.framework.registrycenter.sdk.client.RegistryCenterClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.utils.UrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class RemoteAddressListenerAdapter implements AddressListenerAdapter {

    private static final Logger log = LoggerFactory.getLogger(RemoteAddressListenerAdapter.class);

    @Override
    public List<URL> getExportURLs(List<URL> addresses, URL consumerUrl) {

        List<URL> exportUrls = new ArrayList<>();
        // A failure in the metadata lookup is logged; URLs collected before it are still returned,
        // or addresses if there are none.
        try {

            String md5 = MetadataDubboClient.getMd5OfServiceKey(consumerUrl.getServiceKey());
            Set<String> serviceNames = AddressListenerAdapterUtils.getSubscribeService(consumerUrl);

            serviceNames.forEach(serviceName -> {
                List<Instance> instances = RegistryCenterClient.getInstances(serviceName);
                if (CollectionUtils.isEmpty(instances)) {
                    return;
                }

                instances.forEach(instance -> {
                    // Failures are caught per instance, so one unparsable entry skips only that
                    // instance.
                    try {
                    Map<String, String> metadata = instance.getMetadata();
                    // The port entry, the same key as DUBBO_PROTOCOLS_PORT, only has to be
                    // present; the URL's port comes from getRpcPort.
                    if (CollectionUtils.isEmpty(metadata) || StringUtils.isEmpty(metadata.get("dubbo.protocols.dubbo.port")) || StringUtils.isEmpty(metadata.get("dubbos"))) {
                        return;
                    }
                    Map<String, MetadataDubboClient.MetadataDubbo> metadataDubboMap = JsonUtils.parseMap(metadata.get("dubbos"), MetadataDubboClient.MetadataDubbo.class);
                    MetadataDubboClient.MetadataDubbo metadataDubbo = metadataDubboMap.get(md5);
                    if (metadataDubbo == null) {
                        return;
                    }
                    // The service-name entry supplies defaults that the MD5 entry overrides:
                    // defaults {timeout=3000, retries=2} merged with {timeout=5000} give
                    // {timeout=5000, retries=2}.
                    MetadataDubboClient.MetadataDubbo defaultMetadataDubbo = metadataDubboMap.get(serviceName);
                    if (defaultMetadataDubbo != null) {
                        defaultMetadataDubbo.getParameters().putAll(metadataDubbo.getParameters());
                        metadataDubbo.setParameters(defaultMetadataDubbo.getParameters());
                    }

                    Map<String, String> parameters = metadataDubbo.getParameters();
                    // These three keys always take the instance's service id and the MD5 entry's
                    // group and version, replacing any metadata values.
                    parameters.put("application", instance.getServiceId());
                    parameters.put("group", metadataDubbo.getGroup());
                    parameters.put("version", metadataDubbo.getVersion());

                    URL exportUrl = new URL(PROTOCOL, instance.getIp(), instance.getRpcPort(), consumerUrl.getServiceInterface(), metadataDubbo.getParameters());
                    if (UrlUtils.isMatch(consumerUrl, exportUrl)) {
                        exportUrls.add(exportUrl);
                    }
                    } catch (Exception e) {
                        log.error("Remote Address Listener instance of {}", serviceName, e);
                    }
                });
            });
        } catch (Exception e) {
            log.error("Remote Address Listener {}", e);
        }
        return getExportURLs(addresses, exportUrls);
    }


}
