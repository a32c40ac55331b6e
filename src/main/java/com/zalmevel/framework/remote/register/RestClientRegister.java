/*
 * Registers one pair of REST client bean definitions, picked by whether the registry center is
 * enabled. Spring calls setEnvironment first, and it copies three flags from the environment into
 * the static RestContextEnv. registerBeanDefinitions then reads the registry flag back from there,
 * so the choice depends on that call order.
 */
package com.zalmevel.framework.remote.register;

import com.zalmevel.framework.remote.client.path.MicroservicesRestClient;
import com.zalmevel.framework.remote.client.path.MonomerRestClient;
import com.zalmevel.framework.remote.client.rpc.MicroservicesRestRpcClient;
import com.zalmevel.framework.remote.client.rpc.MonomerRestRpcClient;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.utils.BeanUtils;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;

public class RestClientRegister implements ImportBeanDefinitionRegistrar, EnvironmentAware {

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        buildRestClient(registry);
    }

    /**
     * 构建RestClient
     *
     * @param registry
     */
    private void buildRestClient(BeanDefinitionRegistry registry) {
        // The flag is a nullable Boolean, and the null check keeps it from being unboxed when it
        // is null. When weaver.framework.registrycenter.enabled is unset or false, the monomer
        // clients are registered instead of the microservice ones.
        if (null != RestContextEnv.getRegisterCenterEnabled() && RestContextEnv.getRegisterCenterEnabled()) {
            // 微服务使用的 client
            BeanUtils.registerBasicBean(registry, "weaverMicroservicesRestClient", MicroservicesRestClient.class);
            BeanUtils.registerBasicBean(registry, "weaverMicroservicesRestRpcClient", MicroservicesRestRpcClient.class);
        } else {
            // 单体使用的 client
            BeanUtils.registerBasicBean(registry, "weaverMonomerRestClient", MonomerRestClient.class);
            BeanUtils.registerBasicBean(registry, "weaverMonomerRestRpcClient", MonomerRestRpcClient.class);
        }
    }

    @Override
    public void setEnvironment(Environment environment) {
        // The first two flags stay null when their property is unset, while remoteFirst falls back
        // to false.
        RestContextEnv.setRegisterCenterEnabled(environment.getProperty("weaver.framework.registrycenter.enabled", Boolean.class));
        RestContextEnv.setConfigCenterEnabled(environment.getProperty("weaver.framework.configcenter.enabled", Boolean.class));
        RestContextEnv.setFirstRemoteControl(environment.getProperty("weaver.forlocaltest.remoteFirst", Boolean.class, false));
    }
}
