/*
 * Static helpers that add a bean definition to a Spring registry only when the name is still free,
 * and report whether they did. registerBasicBean uses a RootBeanDefinition marked as
 * infrastructure and logs the registration. registerBeanDefinition uses a plain generic definition
 * without a role or logging.
 */
package com.zalmevel.framework.remote.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;

public abstract class BeanUtils {
    private static final Logger log = LoggerFactory.getLogger(BeanUtils.class);

    /**
     * Returns false and leaves the registry unchanged when beanName already exists, without
     * comparing types, so the first definition under a name wins.
     */
    public static boolean registerBasicBean(BeanDefinitionRegistry beanDefinitionRegistry, String beanName, Class<?> beanType) {
        boolean registered = false;
        if (!beanDefinitionRegistry.containsBeanDefinition(beanName)) {
            RootBeanDefinition beanDefinition = new RootBeanDefinition(beanType);
            // ROLE_INFRASTRUCTURE marks the bean as internal framework support.
            beanDefinition.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
            beanDefinitionRegistry.registerBeanDefinition(beanName, beanDefinition);
            registered = true;
            // The guard skips building the message string when INFO logging is off.
            if (log.isInfoEnabled()) {
                log.info("The Base bean definition [" + beanDefinition + "with name [" + beanName + "] has been registered.");
            }
        }
        return registered;
    }

    /**
     * 注册beanDefinition
     *
     * @return true：注册成功 ； false：注册失败
     */
    public static boolean registerBeanDefinition(BeanDefinitionRegistry registry, String beanName, Class<?> beanType) {
        boolean registered = false;
        if (!registry.containsBeanDefinition(beanName)) {
            // The builder gives the definition the default application role, unlike
            // registerBasicBean.
            BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(beanType);
            registry.registerBeanDefinition(beanName, builder.getBeanDefinition());
            registered = true;
        }
        return registered;
    }
}
