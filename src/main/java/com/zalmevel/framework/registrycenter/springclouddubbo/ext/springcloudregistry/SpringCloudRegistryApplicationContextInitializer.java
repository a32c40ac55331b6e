/*
 * Context initializer that switches Spring Cloud Dubbo's registry factory to the custom protocol
 * name and passes it the application context.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry;

import com.alibaba.cloud.dubbo.registry.SpringCloudRegistryFactory;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;

public class SpringCloudRegistryApplicationContextInitializer
        implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // self defined protocol
        SpringCloudRegistryFactory.PROTOCOL = RegistryCenterDubboConstant.WEAVER_SPRING_CLOUD;
        SpringCloudRegistryFactory.setApplicationContext(applicationContext);
    }

    @Override
    public int getOrder() {
        // Integer.MAX_VALUE is the lowest precedence, so this runs after initializers that have a
        // smaller order value.
        return Integer.MAX_VALUE;
    }
}
