/*
 * Spring uses this registrar while processing an import to add bean definitions for the inner,
 * local, RPC and load-balancing clients, plus the RPC export services, each under a fixed bean
 * name. The definitions are added through BeanUtils.registerBasicBean, so no beans are created
 * here; Spring builds them later like other registered definitions.
 */
package com.zalmevel.framework.remote.register;

import com.zalmevel.framework.remote.client.inner.DubboInnerServiceImpl;
import com.zalmevel.framework.remote.client.inner.InnerLocalClientImpl;
import com.zalmevel.framework.remote.client.inner.InnerRpcClientImpl;
import com.zalmevel.framework.remote.client.ribbon.LoadBalancerClientImpl;
import com.zalmevel.framework.remote.rpc.rest.ExposeRpcRestService;
import com.zalmevel.framework.remote.runner.DevRpcHandlerRunner;
import com.zalmevel.framework.remote.service.ExportRpcApiService;
import com.zalmevel.framework.remote.utils.BeanUtils;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;

/**
 * custom remote service register
 */
public class CustomClientRegister implements ImportBeanDefinitionRegistrar {

    /**
     * Ignores the importing class metadata; the same beans are registered whatever annotation
     * triggered the import.
     */
    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        // Registers seven definitions. Their names are fixed strings, and "LoadBalancerClientImpl"
        // starts with a capital letter, so any lookup by name must use that exact spelling.
        buildCustomDubboClient(registry);
    }


    /**
     * build custom inter client bean
     * @param registry
     */
    private void buildCustomDubboClient(BeanDefinitionRegistry registry) {

        // inner traffic client
        BeanUtils.registerBasicBean(registry, "dubboInnerServiceImpl", DubboInnerServiceImpl.class);

        // local request client
        BeanUtils.registerBasicBean(registry, "innerLocalClientImpl", InnerLocalClientImpl.class);

        // remote request client
        BeanUtils.registerBasicBean(registry, "innerRpcClientImpl", InnerRpcClientImpl.class);

        // json rpc service
        BeanUtils.registerBasicBean(registry, "exposeRpcRestService", ExposeRpcRestService.class);

        // ribbon load balance client
        BeanUtils.registerBasicBean(registry, "LoadBalancerClientImpl", LoadBalancerClientImpl.class);

        // 发布已开放的RPC接口服务
        BeanUtils.registerBasicBean(registry, "exportRpcApiService", ExportRpcApiService.class);

        // 完成RPC内嵌服务
        BeanUtils.registerBasicBean(registry, "devRpcHandlerRunner", DevRpcHandlerRunner.class);
    }
}
