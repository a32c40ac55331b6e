/*
 * Supplies a default for the spring cloud protocol system property while the environment is
 * prepared, using the same protocol name that the context initializer assigns to the Spring Cloud
 * registry factory.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry;

import com.zalmevel.framework.common.constant.EnvironmentPostProcessorOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * 若系统属性中未设置 spring cloud 协议，则默认设置为 weaver-spring-cloud
 */
@Order(EnvironmentPostProcessorOrder.SPRING_CLOUD_DUBBO_EXT_SETUP)
public class SpringCloudDubboExtSetupEnvironmentPostProcessor implements EnvironmentPostProcessor {


    private final static Logger log = LoggerFactory.getLogger(SpringCloudDubboExtSetupEnvironmentPostProcessor.class);


    /**
     * Key of the system property that is checked and written below.
     */
    private String SYSTEM_VAR_SPRING_CLOUD_PROTOCOL = "weaver.framework.registrycenter.springcloudprotocol";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // An existing value, for instance one given on the command line, is kept and not replaced.
        if (environment.getSystemProperties().containsKey(SYSTEM_VAR_SPRING_CLOUD_PROTOCOL)) {
            return;
        }

        environment.getSystemProperties().put(SYSTEM_VAR_SPRING_CLOUD_PROTOCOL, RegistryCenterDubboConstant.WEAVER_SPRING_CLOUD);
    }
}
