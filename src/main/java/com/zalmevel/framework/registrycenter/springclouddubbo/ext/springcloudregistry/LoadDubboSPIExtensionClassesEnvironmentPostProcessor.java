/*
 * Preloads selected Dubbo extension interfaces while Spring Boot prepares the environment and
 * buffers what it finds for later logging. JVM system properties decide whether this runs and
 * which type names to use. Each name is mapped through typeMap to a Dubbo interface, whose
 * ExtensionLoader is asked for its supported extensions. A static flag makes later
 * postProcessEnvironment calls return early once a load has finished. Log lines are held in a
 * DeferredLog and written out when an application event reaches this listener.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.cluster.Cluster;
import org.apache.dubbo.rpc.cluster.LoadBalance;
import org.apache.dubbo.rpc.cluster.RouterFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.logging.DeferredLog;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;

public class LoadDubboSPIExtensionClassesEnvironmentPostProcessor implements EnvironmentPostProcessor, ApplicationListener<ApplicationEvent> {
    /**
     * Buffers log lines because environment post-processors run before Spring Boot's logging
     * system is set up; the lines are written out in onApplicationEvent.
     */
    private static final DeferredLog LOGGER = new DeferredLog();
    //加载dubbo的spi
    private static final String LOAD_DUBBO_SPI = "weaver.framework.loaddubbospi";
    //是否开启,默认是开启的(true)
    private static final String LOAD_DUBBO_SPI_ENABLED = LOAD_DUBBO_SPI + ".enabled";
    //默认加载filter、cluster、loadBalance、router,以","号为分隔符
    private static final String LOAD_DUBBO_SPI_EXTENSION_CLASSES = LOAD_DUBBO_SPI + ".extensionclasses";
    //默认可加载的类型(无需修改)
    private static final String DEFAULT_EXTENSION_CLASSES = "filter,cluster,loadBalance,router";
    //类型名称与dubbo扩展接口的映射
    private static Map<String, Class<?>> typeMap = new LinkedHashMap<>(8);
    /**
     * Static and volatile so every instance in this class loader sees that loading already
     * happened.
     */
    private static volatile boolean initialized = false;
    
    static {
        typeMap.put("filter", Filter.class);
        typeMap.put("cluster", Cluster.class);
        typeMap.put("loadBalance", LoadBalance.class);
        typeMap.put("router", RouterFactory.class);
    }
    
    /**
     * Reads only JVM system properties, not the Spring environment passed in.
     */
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        if(initialized){
            return;
        }
        loadExtensionClasses();
        initialized = true;
    }
    
    /**
     * 加载Dubbo的spi
     **/
    private void loadExtensionClasses(){
        //是否开启dubbo的spi,默认開啟
        String enabled = System.getProperty(LOAD_DUBBO_SPI_ENABLED,"true");
        // Only the exact string "true" enables loading, so "TRUE" or "yes" turns it off.
        if("true".equals(enabled)){
            String extensionClasses = System.getProperty(LOAD_DUBBO_SPI_EXTENSION_CLASSES);
            // An unset or empty property falls back to all four default type names.
            if(StringUtils.isEmpty(extensionClasses)){
                extensionClasses = DEFAULT_EXTENSION_CLASSES;
            }
            Set<Class<?>> extensionClassesSet = getExtensionClasses(extensionClasses);
            // The returned names are discarded; the call matters because it has Dubbo scan each
            // interface's extensions, and the names only reach the log.
            extensionClassesSet.forEach(type -> getSupportedExtensions(type));
        }
    }
    
    /**
     * 获取Extension Classes
     */
    private Set<Class<?>> getExtensionClasses(String extensionClasses){
        if(StringUtils.isEmpty(extensionClasses)){
            return Collections.emptySet();
        }
        Set<Class<?>> extensionClassesSet = new HashSet<>();
        // Tokens are matched case-sensitively and untrimmed, so "filter, cluster" yields only
        // Filter because " cluster" has no entry; unknown names are skipped and repeats collapse
        // in the set.
        for (String extCla : extensionClasses.split(",")) {
            Class<?> aClass = typeMap.get(extCla);
            if(aClass != null){
                extensionClassesSet.add(aClass);    
            }
        }
        return extensionClassesSet;
    }
    
    /**
     * 获取dubbo的SPIs
     */
    private Set<String> getSupportedExtensions(Class<?> type) {
        try {
            ExtensionLoader<?> extensionLoader = ExtensionLoader.getExtensionLoader(type);
            if(extensionLoader != null){
                Set<String> supportedExtensions = extensionLoader.getSupportedExtensions();
                if(LOGGER.isInfoEnabled()){
                    LOGGER.info("type=" + type.getName() + ",supportedExtensions=" + supportedExtensions);
                }
                return supportedExtensions;
            }
        } catch (Throwable e) {
            // Catching Throwable keeps one failing interface from stopping the others or the
            // application startup.
            LOGGER.error("getSupportedExtensions {}",e);
        }
        return Collections.emptySet();
    }

    /**
     * The buffered lines are written to this class's logger on each application event, so the
     * first event after loading flushes them.
     */
    @Override
    public void onApplicationEvent(ApplicationEvent applicationEvent) {
        //replayTo: 把缓存的日志回放到被配置的logger中
        LOGGER.replayTo(LoadDubboSPIExtensionClassesEnvironmentPostProcessor.class);
    }
}
