/*
 * Resolves the provider addresses for a Dubbo consumer URL from framework metadata and the
 * registry center. getServiceNames maps the consumer's service key, through its MD5, to the
 * application names that provide it. getExportedURLs then turns each registered instance of those
 * applications into a dubbo URL that carries the provider's metadata parameters, and keeps only
 * the URLs that match the consumer. Both public methods are static and keep no state, so every
 * call queries the metadata and registry clients again.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry;

import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient;
import com.zalmevel.framework.registrycenter.sdk.client.Instance;
import com.zalmevel.framework.registrycenter.sdk.client.RegistryCenterClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.utils.UrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceManageUtil {


    private final static Logger log = LoggerFactory.getLogger(ServiceManageUtil.class);

    /**
     * Duplicate provider names from the metadata collapse into one entry of the returned set.
     */
    public static Set<String> getServiceNames(URL url) {
        String serviceKey = url.getServiceKey();
        String md5OfServiceKey = MetadataDubboClient.getMd5OfServiceKey(serviceKey);
        List<String> serviceNames = MetadataDubboClient.getServiceNamesOfProvider(md5OfServiceKey);
        return new HashSet<>(serviceNames);
    }

    /**
     * The result is one flat list across all service names; a service with no instances or no
     * matching metadata adds nothing, so an empty set yields an empty list.
     */
    public static List<URL> getExportedURLs(URL url, Set<String> serviceNames) {
        List<URL> exportedURLs = new LinkedList<>();
        serviceNames.forEach(serviceName -> {
            List<URL> urls = toUrl(url, serviceName);
            if (urls.size() > 0) {
                exportedURLs.addAll(urls);
            }
        });
        return exportedURLs;
    }

    private static List<URL> toUrl(URL consumerURL, String serviceName) {
        return buildURLs(consumerURL, serviceName);
    }

    private static List<URL> buildURLs(URL consumerURL, String serviceName) {
        List<URL> urls = new LinkedList<>();
        List<Instance> instances = RegistryCenterClient.getInstances(serviceName);
        instances.forEach(instance -> {
            URL url = buildURL(consumerURL, serviceName, instance);
            // A null URL means the service has no metadata entry for this consumer;
            // UrlUtils.isMatch then drops instance URLs that do not match the consumer URL.
            if (url != null && UrlUtils.isMatch(consumerURL, url)) {
                urls.add(url);
            }
        });
        return urls;
    }

    private static URL buildURL(URL consumerURL, String serviceName, Instance instance) {
        // The lookup depends only on the consumer URL and the service name, so it returns the same
        // entry for every instance of one service.
        MetadataDubboClient.MetadataDubbo metadataDubboProvider = getMetadataDubboProvider(consumerURL, serviceName);
        if (metadataDubboProvider == null) {
            return null;
        }
        log.debug("consumerURL:{}, metadataDubboProvider:{}", consumerURL, metadataDubboProvider);

        // Copying keeps the metadata entry's own map unchanged; application, group and version
        // then overwrite copied values, the last two only when non-blank.
        Map<String, String> parameterMap = new HashMap<>(metadataDubboProvider.getParameters());
        parameterMap.put("application", serviceName);
        addParam(parameterMap, "group", metadataDubboProvider.getGroup());
        addParam(parameterMap, "version", metadataDubboProvider.getVersion());

        return new URL("dubbo", instance.getIp(), instance.getRpcPort(), consumerURL.getServiceInterface(), parameterMap);
    }

    private static void addParam(Map<String, String> parameterMap, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            parameterMap.put(key, value);
        }
    }

    private static MetadataDubboClient.MetadataDubbo getMetadataDubboProvider(URL url, String serviceName) {
        // 1. 获取 " service_key_md5 - version - group" --> "" ; 也即是查询serviceName
        String md5 = MetadataDubboClient.getMd5OfServiceKey(url.getServiceKey());
        List<MetadataDubboClient.MetadataDubbo> metadataDubbos = MetadataDubboClient.getMetadataDubboProviders(md5);

        // 2. 过滤掉非查询的serviceName
        for (MetadataDubboClient.MetadataDubbo md : metadataDubbos) {
            if (md != null && md.getServiceName().equals(serviceName)) {
                return md;
            }
        }

        return null;
    }

}
