/*
 * Registers RemoteServiceSpringContextHolder as a bean so that its static getProperty and getBean
 * lookups have an application context to use.
 */
package com.zalmevel.framework.remote.register;

import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;
import com.zalmevel.framework.remote.utils.BeanUtils;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;

/**
 * remote context register
 */
public class RemoteContextRegister implements ImportBeanDefinitionRegistrar {

    /**
     * Until this definition exists, getApplicationContext can return null, and
     * CustomConfigCenterManage skips re-parsing the gateway config in that case.
     */
    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        BeanUtils.registerBasicBean(registry, "remoteServiceSpringContextHolder", RemoteServiceSpringContextHolder.class);
    }
}
