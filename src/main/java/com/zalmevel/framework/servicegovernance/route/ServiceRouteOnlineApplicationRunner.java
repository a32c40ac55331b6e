/*
 * Registers this application instance with the registry center for service routing after the
 * Spring Boot application has started. run decides from the config-center and service-online
 * properties whether to act. serviceOnline then takes the first non-loopback address,
 * buildInstance resolves the HTTP and RPC ports, and RegistryCenterClient.serviceRouteOnline
 * receives the resulting Instance. A failure while building or registering is logged rather than
 * rethrown, so startup continues.
 */
package com.zalmevel.framework.servicegovernance.route;

import com.zalmevel.framework.common.util.InetAddressUtils;
import com.zalmevel.framework.registrycenter.sdk.client.Instance;
import com.zalmevel.framework.registrycenter.sdk.client.RegistryCenterClient;
import com.zalmevel.framework.utils.WeaverConfigUtils;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Runs early among ApplicationRunners, four steps after the highest precedence.
 */
@Order(Ordered.HIGHEST_PRECEDENCE + 4)
@Component
public class ServiceRouteOnlineApplicationRunner implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(ServiceRouteOnlineApplicationRunner.class);

    @Autowired
    private Environment environment;

    @Autowired
    WeaverConfigUtils weaverConfigUtils;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // weaver.framework.configcenter.enabled wins, and the nacos setting is only the fallback.
        // Anything other than an exact "true", including an absent value, skips registration.
        String enabled = environment.getProperty("weaver.framework.configcenter.enabled",
                environment.getProperty("spring.cloud.nacos.config.enabled"));
        if (!"true".equals(enabled)) {
            log.warn("Configcenter not started.");
            return;
        }

        String serviceOnline = environment.getProperty("weaver.framework.service.online");
        // "false" skips registration and "true" registers. Any other value, or none, registers
        // only when weaverConfigUtils.isTest() is false.
        if ("false".equals(serviceOnline)) {
            log.warn("Off service online.");
            return;
        }

        // 明确给出true,直接执行.
        if ("true".equals(serviceOnline)) {
            serviceOnline();
            return;
        }

        if (weaverConfigUtils.isTest()) {
            log.warn("Only txproduction execute.");
            return;
        }
        serviceOnline();
    }

    private void serviceOnline() {
        // Without a usable address nothing is registered.
        InetAddress firstNonLoopbackAddress = InetAddressUtils.findFirstNonLoopbackAddress();
        if (firstNonLoopbackAddress == null || StringUtils.isBlank(firstNonLoopbackAddress.getHostAddress())) {
            log.warn("Don't get host address.");
            return;
        }

        try {
            Instance instance = buildInstance(firstNonLoopbackAddress.getHostAddress(), environment);
            if (instance == null) {
                return;
            }

            RegistryCenterClient.serviceRouteOnline(instance);
            log.error("Service online execute success,instance:{}", instance.toString());
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private Instance buildInstance(String ip, Environment environment) {
        // If no port can be resolved, nothing is registered. getInstancePort sets the lookup
        // order.
        Integer instancePort = getInstancePort(environment);
        if (instancePort == null) {
            return null;
        }

        // The RPC port is taken from registrycenter.rpcport, then dubbo.protocol.port, then
        // dubbo.protocols.dubbo.port. It may end up null and is stored as it is.
        String rpcPort = environment.getProperty("weaver.framework.registrycenter.rpcport",
                environment.getProperty("dubbo.protocol.port",
                        environment.getProperty("dubbo.protocols.dubbo.port")));

        Instance instance = new Instance();
        instance.setIp(ip);
        instance.setPort(instancePort);
        instance.addMetadata("dubbo.protocols.dubbo.port", rpcPort);

        return instance;
    }

    /**
     * 获取当前server的端口.
     */
    public static Integer getInstancePort(Environment environment){
        //优先拿注册中心设置的instanceport
        String port = environment.getProperty("weaver.framework.registrycenter.instanceport");

        // Falls back to the servlet container's connector port, then to server.port.
        if (StringUtils.isBlank(port)) {
            port = getContainerPort();
            log.info(">>>>>>>>>>>>>>container port : {}",port);
        }

        if (StringUtils.isBlank(port)) {
            port = environment.getProperty("server.port");
            log.info(">>>>>>>>>>>>>>server port : {}",port);
        }

        log.info(">>>>>>>>>>>>>>final instance port : {}",port);
        // A non-numeric value, or a server.port set to "", makes Integer.valueOf throw
        // NumberFormatException. When reached from serviceOnline that exception is caught and
        // logged.
        if (port != null) {
            return Integer.valueOf(port);
        }

        return null;
    }

    private static String getContainerPort() {
        try {
            MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer();
            // Queries the platform MBean server for Connector MBeans whose protocol attribute
            // equals "HTTP/1.1" exactly, so connectors that report another protocol string are not
            // matched.
            Set<ObjectName> objectNames = beanServer.queryNames(new ObjectName("*:type=Connector,*"),
                    Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
            if (CollectionUtils.isEmpty(objectNames)) {
                return "";
            }

            // With several matches, the set's iteration order decides which port is used.
            String port = objectNames.iterator().next().getKeyProperty("port");
            if (!StringUtils.isNotBlank(port)) {
                return "";
            }
            return port;
        } catch (Exception e) {
            log.error("", e);
            return "";
        }
    }
}
