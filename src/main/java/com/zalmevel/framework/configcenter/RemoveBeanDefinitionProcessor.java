/*
 * Removes any PropertySourcesPlaceholderConfigurer bean definition registered under either of the
 * two listed names. Then, if the bean factory has no embedded value resolver, it installs one that
 * resolves ${...} placeholders through the injected Environment. Spring calls setEnvironment
 * before the post-processing methods, so environment is set by the time it is used.
 */
package com.zalmevel.framework.configcenter;

import com.zalmevel.framework.common.constant.BeanDefinitionRegistryPostProcessorOrder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 移除PropertySourcesPlaceholderConfigurer相关的Bean定义
 */
@Component
@Order(BeanDefinitionRegistryPostProcessorOrder.REMOVE_BEAN_DEFINITION_ORDER)
public class RemoveBeanDefinitionProcessor implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {

    private Environment environment;

    /**
     * Both the configurer's fully qualified class name and its conventional bean name are checked,
     * since a definition may be registered under either.
     */
    private static final List<String> beanNameList = new ArrayList<>();

    static {
        beanNameList.add("org.springframework.context.support.PropertySourcesPlaceholderConfigurer");
        beanNameList.add("propertySourcesPlaceholderConfigurer");
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanDefinitionRegistry)
            throws BeansException {
        beanNameList.stream().forEach(beanName -> {
            // Names that are not registered are skipped, since removeBeanDefinition throws
            // NoSuchBeanDefinitionException for an unknown name.
            if (beanDefinitionRegistry.containsBeanDefinition(beanName)) {
                beanDefinitionRegistry.removeBeanDefinition(beanName);
            }
        });
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory)
            throws BeansException {
        // Without the configurer the Environment resolves ${...} (as the context itself falls back to
        // once no configurer is present), set here so that post-processors created early see it too.
        if (!configurableListableBeanFactory.hasEmbeddedValueResolver()) {
            configurableListableBeanFactory.addEmbeddedValueResolver(environment::resolvePlaceholders);
        }
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
