/*
 * Spring configuration for the remote-call layer. It imports the RemoteContextRegister and
 * CustomClientRegister registrars, binds ServiceDiscoveryProperties, supplies a ServiceWatch bean
 * built from those properties, and maps RpcDispatcherServlet onto the invoke URL. Because it
 * implements ApplicationContextAware, Spring hands it the context during bean initialization, and
 * at that point it attaches a RemoteServiceApplicationListener to that context.
 */
package com.zalmevel.framework.remote;

import com.zalmevel.framework.remote.context.RemoteServiceApplicationListener;
import com.zalmevel.framework.remote.properties.ServiceDiscoveryProperties;
import com.zalmevel.framework.remote.register.CustomClientRegister;
import com.zalmevel.framework.remote.register.RemoteContextRegister;
import com.zalmevel.framework.remote.servlet.RpcDispatcherServlet;
import com.zalmevel.framework.remote.web.ServiceWatch;

import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({RemoteContextRegister.class,CustomClientRegister.class})
@EnableConfigurationProperties(ServiceDiscoveryProperties.class)
public class RemoteServiceAutoConfiguration  implements ApplicationContextAware {

    /**
     * server调用提供者
     */
    @Bean
    @ConditionalOnMissingBean
    public ServiceWatch serWatch(ServiceDiscoveryProperties serviceDiscoveryProperties){
        // Because of @ConditionalOnMissingBean, an application that defines its own ServiceWatch
        // bean gets that one, and this factory method is skipped.
        return new ServiceWatch(serviceDiscoveryProperties);
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {

        // 向spring容器上下文注册远程服务的应用监听器
        if (applicationContext instanceof ConfigurableApplicationContext) {
            ConfigurableApplicationContext context = (ConfigurableApplicationContext) applicationContext;
            RemoteServiceApplicationListener remoteServiceApplicationListener = new RemoteServiceApplicationListener(applicationContext);
            context.addApplicationListener(remoteServiceApplicationListener);
        }

    }


    @Bean
    @SuppressWarnings(value = {"rawtypes", "unchecked"})
    public ServletRegistrationBean<RpcDispatcherServlet> rpcDispatcherServlet(){
        ServletRegistrationBean<RpcDispatcherServlet> registration = new ServletRegistrationBean(new RpcDispatcherServlet(),  new String[0]);
        registration.setEnabled(true);
        registration.setName("rpcDispatcherServlet");
        registration.addUrlMappings("/sapi/framework/service/doInvoke/*");
        return registration;
    }


}
