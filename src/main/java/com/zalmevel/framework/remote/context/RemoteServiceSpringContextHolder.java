/*
 * Keeps the Spring ApplicationContext in a static field so that code outside Spring injection can
 * look up beans and properties. Spring fills the field through setApplicationContext when this
 * class is registered as a bean; before that, every static accessor fails with a
 * NullPointerException.
 */
package com.zalmevel.framework.remote.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RemoteServiceSpringContextHolder implements ApplicationContextAware {

    public static final String BEAN_NAME = "remoteServiceSpringContextHolder";

    /**
     * Static and shared by all instances, so the last context handed to any instance is the one
     * used.
     */
    private static ApplicationContext applicationContext = null;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        RemoteServiceSpringContextHolder.applicationContext = applicationContext;
    }

    /**
     * Returns defaultValue when the key cannot be resolved in the environment.
     */
    public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
        return applicationContext.getEnvironment().getProperty(key, targetType, defaultValue);
    }


    /**
     * Looks up by bean name; an unknown name throws NoSuchBeanDefinitionException, which
     * InnerLocalClientImpl catches.
     */
    public static Object getBean(String tClass) {
        return applicationContext.getBean(tClass);
    }


    public static <T> T getBean(String name, Class<T> tClass) {
        return applicationContext.getBean(name, tClass);
    }


    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
