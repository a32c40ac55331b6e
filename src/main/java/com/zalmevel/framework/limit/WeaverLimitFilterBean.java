/*
 * Spring lifecycle bean that, once injection is done, starts a MemMonitor and exposes the injected
 * services and config through static fields, then shuts the monitor's scheduler down when the
 * context is destroyed. The config is optional, but MemMonitor.start reads it.
 */
package com.zalmevel.framework.limit;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WeaverLimitFilterBean implements DisposableBean, InitializingBean {

    @Autowired(required = false)
    private WeaverLimitFilterConfig limitFilterConfig;
    @Autowired
    private LimitCurrentSendNotice limitCurrentSendNotice;
    @Autowired
    private LimitCurrentService limitCurrentService;
    @Autowired
    private LimitDubboCurrentService limitDubboCurrentService;
    private MemMonitor memMonitor;
    public static LimitCurrentSendNotice publicLimitCurrentSendNotice;
    public static LimitCurrentService publicLimitCurrentService;
    public static LimitDubboCurrentService publicLimitDubboCurrentService;
    public static WeaverLimitFilterConfig publicWeaverLimitFilterConfig;

    @Override
    public void afterPropertiesSet() throws Exception {
        memMonitor = new MemMonitor();
        // The config must be assigned before start(), because start reads the monitoring frequency
        // from this static field.
        MemMonitor.limitFilterConfig = limitFilterConfig;
        memMonitor.start();
        publicLimitCurrentSendNotice = limitCurrentSendNotice;
        publicLimitCurrentService = limitCurrentService;
        publicWeaverLimitFilterConfig = limitFilterConfig;
        publicLimitDubboCurrentService = limitDubboCurrentService;
    }

    @Override
    public void destroy() throws Exception {
        // Stops the scheduler so no new samples run after the context closes.
        memMonitor.shutdown();
    }
}
