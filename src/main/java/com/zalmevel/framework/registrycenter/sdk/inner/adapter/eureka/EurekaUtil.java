/*
 * Holds the process-wide Eureka clients, each created lazily and cached in a static field. A
 * static initializer resolves one registry URL from system properties when the class loads.
 * getEurekaHttpClient builds a Jersey HTTP client aimed at that URL. getEurekaClient builds a
 * discovery client after copying the eureka.* system properties into the configuration manager.
 * Both getters are synchronized, so concurrent first calls create a single instance of each
 * client.
 */
package com.zalmevel.framework.registrycenter.sdk.inner.adapter.eureka;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.config.ConfigurationManager;
import com.netflix.discovery.DefaultEurekaClientConfig;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.shared.resolver.DefaultEndpoint;
import com.netflix.discovery.shared.resolver.EurekaEndpoint;
import com.netflix.discovery.shared.transport.EurekaHttpClient;
import com.netflix.discovery.shared.transport.jersey.JerseyEurekaHttpClientFactory;

import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <h1>用于管理eurekaClient</h1>
 */
public class EurekaUtil {

    /**
     * Created on the first getEurekaClient call and reused after that.
     */
    private static EurekaClient eurekaClient;

    /**
     * Set once by init and used by both getters as the single registry endpoint.
     */
    private static String serviceUrl;
    private static EurekaHttpClient eurekaHttpClient;

    static {
        // Runs at class load, so serviceUrl is resolved before either getter can use it.
        init();
    }

    /**
     * 获取Http客户端
     */
    public static synchronized EurekaHttpClient getEurekaHttpClient(){
        if (Objects.isNull(eurekaHttpClient)){
            JerseyEurekaHttpClientFactory.JerseyEurekaHttpClientFactoryBuilder jerseyEurekaHttpClientFactoryBuilder = JerseyEurekaHttpClientFactory.newBuilder();
            jerseyEurekaHttpClientFactoryBuilder.withClientName("DiscoveryClient-HTTPClient");
            JerseyEurekaHttpClientFactory clientFactory = jerseyEurekaHttpClientFactoryBuilder.build();
            EurekaEndpoint eurekaEndpoint = new DefaultEndpoint(serviceUrl);
            eurekaHttpClient = clientFactory.newClient(eurekaEndpoint);

        }
        return eurekaHttpClient;
    }

    public static synchronized EurekaClient getEurekaClient() {

        try {
            if (Objects.isNull(eurekaClient)) {
                // Writes the chosen single URL back as a system property, so the eureka.*
                // properties copied below carry it as the default zone.
                System.setProperty("eureka.serviceUrl.defaultZone", serviceUrl);

                Properties appInfoProperties = new Properties();
                // Only keys starting with "eureka." are copied, with each key and value cast to
                // String.
                System.getProperties().forEach((k, v) -> {
                    if (k.toString().startsWith("eureka.")) {
                        appInfoProperties.setProperty((String) k, (String) v);
                    }
                });
                ConfigurationManager.loadProperties(appInfoProperties);
                MyDataCenterInstanceConfig eurekaInstanceConfig =  new MyDataCenterInstanceConfig();
                ApplicationInfoManager applicationInfoManager = new ApplicationInfoManager(eurekaInstanceConfig);

                DefaultEurekaClientConfig clientConfig = new DefaultEurekaClientConfig();
                eurekaClient = new DiscoveryClient(applicationInfoManager, clientConfig);
            }
            return eurekaClient;
        } finally {
        }
    }

    private static void init() {
        // Takes the first property that is set, in the order given: eureka.serviceUrl.defaultZone,
        // then the client service-url key, then the framework address key.
        serviceUrl = System.getProperty("eureka.serviceUrl.defaultZone",
                System.getProperty("eureka.client.service-url.defaultZone",
                        System.getProperty("weaver.framework.registrycenter.address")));
        // A comma list is narrowed to one random entry; for example "a:8761,b:8761" yields either
        // "a:8761" or "b:8761" for the life of the process.
        if (serviceUrl.contains(",")) {
            String[] _addressArr = serviceUrl.split(",");
            int index = RandomUtils.nextInt(0, _addressArr.length);
            serviceUrl = _addressArr[index];
        }
        if (!serviceUrl.startsWith("http://") && !serviceUrl.startsWith("https://")) {
            serviceUrl = "http://" + serviceUrl;
        }
        serviceUrl = StringUtils.removeEnd(serviceUrl, "/");
        if (!serviceUrl.endsWith("/eureka")) {
            serviceUrl = serviceUrl + "/eureka";
        }
    }

}
