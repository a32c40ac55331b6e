/*
 * Spring configuration that loads RPC service metadata from system properties once the application
 * context is handed in. After each context refresh, it passes the adapter bean named
 * frameworkDynamicsContextEnvAdapter to the static DynamicContextExtEnv holder.
 */
package com.zalmevel.framework.remote.dubbo.ext;

import com.zalmevel.framework.remote.dubbo.ext.env.DynamicContextExtEnv;
import com.zalmevel.framework.remote.dubbo.ext.env.DynamicContextExtEnvAdapter;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

@Configuration
public class RemoteExtAutoConfiguration implements ApplicationContextAware {

    @EventListener
    public void dynamicsRemoteExtEnv(ContextRefreshedEvent event) {
        // getBean looks the bean up by name and type and throws if it is missing, so the refresh
        // handler fails without it. Every refresh event replaces the static adapter.
        DynamicContextExtEnvAdapter dynamicsContextExtAdapter = event.getApplicationContext()
                .getBean("frameworkDynamicsContextEnvAdapter", DynamicContextExtEnvAdapter.class);

        DynamicContextExtEnv.setDynamicsContextExtEnvAdapter(dynamicsContextExtAdapter);
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // init is guarded to run once, so later calls here do nothing.
        if (applicationContext instanceof ConfigurableApplicationContext) {
            RpcMetaDataManage.init();
        }
    }
}
