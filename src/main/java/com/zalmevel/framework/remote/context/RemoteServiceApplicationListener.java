/*
 * Starts the remote bootstrap once the Spring context has refreshed. The bootstrap is the shared
 * singleton from RemoteBootstrap.getInstance, taken when the listener is created, and only
 * ContextRefreshedEvent reaches its init call. The listener reports the lowest possible order
 * value, so among ordered listeners it runs first.
 */
package com.zalmevel.framework.remote.context;

import com.alibaba.spring.context.OnceApplicationContextEventListener;
import com.zalmevel.framework.remote.bootstrap.RemoteBootstrap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;

/**
 * @description 主要是为启动之前做准备
 */
public class RemoteServiceApplicationListener extends OnceApplicationContextEventListener implements Ordered {

    public static final String BEAN_NAME = "remoteServiceApplicationListener";


    private final RemoteBootstrap serverBootstrap = RemoteBootstrap.getInstance();

    public RemoteServiceApplicationListener() {
    }

    public RemoteServiceApplicationListener(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public void onApplicationContextEvent(ApplicationContextEvent event) {
        // Other context events, such as started, stopped or closed, are ignored.
        if (event instanceof ContextRefreshedEvent) {
            onContextRefreshedEvent((ContextRefreshedEvent) event);
        }
    }

    private void onContextRefreshedEvent(ContextRefreshedEvent event) {
        serverBootstrap.init(event);
    }

    @Override
    public int getOrder() {
        // Integer.MIN_VALUE is the highest precedence in Spring ordering, so bootstrap
        // initialization precedes other ordered refresh listeners.
        return Integer.MIN_VALUE;
    }


}
