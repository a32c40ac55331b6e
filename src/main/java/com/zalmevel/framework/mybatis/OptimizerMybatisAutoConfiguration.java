/*
 * On each context refresh, looks up the adapter bean by its fixed name and type and installs it
 * into MybatisExtEnv, so static callers then read the configured values.
 */
package com.zalmevel.framework.mybatis;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

@Configuration
public class OptimizerMybatisAutoConfiguration {

    @EventListener
    public void dynamicsRestContextRefresh(ContextRefreshedEvent event) {
        ApplicationContext context = event.getApplicationContext();
        // Throws if no bean of that name exists.
        MybatisExtEnvAdapter mybatisExtEnvAdapter = context.getBean(MybatisExtEnvAdapter.BEAN_NAME, MybatisExtEnvAdapter.class);
        MybatisExtEnv.setMybatisExtEnvAdapter(mybatisExtEnvAdapter);
    }
}
