/*
 * Registers the base remote-call beans and one RPC protocol bean into the Spring registry.
 * setEnvironment stores the configured protocol in RestContextEnv, with HESSIAN as the default
 * when the property is absent. registerBeanDefinitions then registers the fixed set of context
 * beans. After that it reads the stored protocol to pick which protocol bean to add.
 */
package com.zalmevel.framework.remote.register;

import com.zalmevel.framework.remote.client.external.ExternalRestClientImpl;
import com.zalmevel.framework.remote.client.ribbon.LoadBalancerClientImpl;
import com.zalmevel.framework.remote.client.rpc.inner.DubboInnerServiceImpl;
import com.zalmevel.framework.remote.client.rpc.inner.InnerLocalClientImpl;
import com.zalmevel.framework.remote.client.rpc.inner.InnerRpcClientImpl;
import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;
import com.zalmevel.framework.remote.enums.ProtocolEnum;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.rest.rpc.DefaultRestRpcInvoker;
import com.zalmevel.framework.remote.rest.rpc.ExposeRpcRestService;
import com.zalmevel.framework.remote.rest.rpc.protocol.hessian.HessianProtocol;
import com.zalmevel.framework.remote.rest.rpc.protocol.http.HttpProtocol;
import com.zalmevel.framework.remote.runner.DevRpcHandlerRunner;
import com.zalmevel.framework.remote.service.ExportRpcApiService;
import com.zalmevel.framework.remote.utils.BeanUtils;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;

public class RestContextRegister implements ImportBeanDefinitionRegistrar, EnvironmentAware {

    /**
     * Runs before registerBeanDefinitions (RestEnvironment sets the protocol only later, as a bean).
     */
    @Override
    public void setEnvironment(Environment environment) {
        // The property text is converted to a ProtocolEnum constant. When the property is unset,
        // HESSIAN is stored, so later reads of the protocol are not null on that path.
        RestContextEnv.setRestProtocol(
                environment.getProperty(RestContextEnv.REST_PROTOCOL_KEY, ProtocolEnum.class, ProtocolEnum.HESSIAN));
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        // buildProtocolContext reads the protocol stored by setEnvironment, which Spring has
        // already called by this point.
        buildContext(registry);
        buildProtocolContext(registry);
    }

    /**
     * 构建基础上下文
     *
     * @param registry
     */
    private void buildContext(BeanDefinitionRegistry registry) {
        BeanUtils.registerBasicBean(registry, "remoteServiceSpringContextHolder", RemoteServiceSpringContextHolder.class);
        BeanUtils.registerBasicBean(registry, "dubboInnerServiceImpl", DubboInnerServiceImpl.class);
        BeanUtils.registerBasicBean(registry, "innerLocalClientImpl", InnerLocalClientImpl.class);
        BeanUtils.registerBasicBean(registry, "innerRpcClientImpl", InnerRpcClientImpl.class);
        BeanUtils.registerBasicBean(registry, "exposeRpcRestService", ExposeRpcRestService.class);
        // This bean name starts with a capital letter, unlike the others, so any lookup by name
        // must use it exactly as written.
        BeanUtils.registerBasicBean(registry, "LoadBalancerClientImpl", LoadBalancerClientImpl.class);
        BeanUtils.registerBasicBean(registry, "exportRpcApiService", ExportRpcApiService.class);
        BeanUtils.registerBasicBean(registry, "devRpcHandlerRunner", DevRpcHandlerRunner.class);
        BeanUtils.registerBasicBean(registry, "defaultRestRpcInvoker", DefaultRestRpcInvoker.class);
        BeanUtils.registerBasicBean(registry, "externalRestClientImpl", ExternalRestClientImpl.class);
    }

    /**
     * 注册相应的Rpc协议
     *
     * @param registry
     */
    private void buildProtocolContext(BeanDefinitionRegistry registry) {
        // Only HTTP and HESSIAN add a protocol bean, and any other ProtocolEnum value adds none.
        // With the property unset, the HESSIAN default yields frameworkRpcHessian.
        if (ProtocolEnum.HTTP.equals(RestContextEnv.getRestProtocol())) {
            BeanUtils.registerBasicBean(registry, "frameworkRpcHttp", HttpProtocol.class);
        } else if (ProtocolEnum.HESSIAN.equals(RestContextEnv.getRestProtocol())) {
            BeanUtils.registerBasicBean(registry, "frameworkRpcHessian", HessianProtocol.class);
        }
    }
}
