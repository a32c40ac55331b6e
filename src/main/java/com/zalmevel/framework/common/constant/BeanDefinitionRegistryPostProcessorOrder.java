package com.zalmevel.framework.common.constant;

/**
 * BeanDefinitionRegistryPostProcessor的执行顺序
 */
public interface BeanDefinitionRegistryPostProcessorOrder {

    /**
     * 移除不是本应用的实体类的beanDefinition定义
     */
    int REMOVE_BEAN_DEFINITION_ORDER = 100;

}
