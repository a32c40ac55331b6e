/*
 * Runs the one-time remote-call start-up once the Spring context has been refreshed. getInstance
 * hands out a single, lazily created instance, and init, guarded by an atomic flag, moves the work
 * onto a new thread so the refresh event is not held up. That thread runs asyncInit, which fills
 * RestContextEnv, pushes the config data id, runs the properties and MVC mapping parsers,
 * publishes RPC services taken from system properties, and builds the rest context, routes,
 * interceptors and clients. The last step starts discovery and the server-list pulls. The outcome
 * is stored in RestContextEnv as SUCCESS or FAIL, and RemoteLock.unlock runs in either case.
 */
package com.zalmevel.framework.remote.bootstrap;

import com.zalmevel.framework.remote.RemoteLock;
import com.zalmevel.framework.remote.client.dubbo.AbstractInnerDubboClient;
import com.zalmevel.framework.remote.client.dubbo.DubboInnerServiceClient;
import com.zalmevel.framework.remote.client.rest.RestClient;
import com.zalmevel.framework.remote.client.rest.RestProvider;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.config.RestConfigCenterUphold;
import com.zalmevel.framework.remote.enums.AppInitContextState;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.parser.PropertiesParser;
import com.zalmevel.framework.remote.rest.factory.RestContextFactory;
import com.zalmevel.framework.remote.rest.factory.RestInterceptorFactory;
import com.zalmevel.framework.remote.rest.factory.RouteFactory;
import com.zalmevel.framework.remote.rest.rpc.protocol.ProtocolHandler;
import com.zalmevel.framework.remote.ribbon.discovery.DefaultServiceDiscovery;
import com.zalmevel.framework.remote.ribbon.discovery.ServiceListManage;
import com.zalmevel.framework.utils.WeaverConfigUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.handler.RequestMappingParser;

public class RemoteBootstrap {
    private static final Logger log = LoggerFactory.getLogger(RemoteBootstrap.class);
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static RemoteBootstrap instance;
    private volatile ApplicationContext applicationContext;
    private volatile String applicationName;
    private AtomicBoolean initialized = new AtomicBoolean(false);

    public static RemoteBootstrap getInstance() {
        if(instance==null) {
            synchronized (RemoteBootstrap.class) {
                if(instance==null) {
                    instance = new RemoteBootstrap();
                }
            }
        }
        return instance;
    }

    public void init(ContextRefreshedEvent event) {
        // compareAndSet lets only the first call start the init thread; any later call does
        // nothing.
        if(this.initialized.compareAndSet(false, true)){
            new Thread(()->{
                try{
                    this.asyncInit(event);
                    // SUCCESS is recorded only when every step of asyncInit returns normally.
                    RestContextEnv.setInitContextState(AppInitContextState.SUCCESS);
                }catch (Throwable ex){
                    log.error("Service startup rpcContext initialization failed.errMsg->{}", ex.getMessage(), ex);
                    AppInitContextState fail = AppInitContextState.FAIL;
                    fail.setMessage("Service startup rpcContext initialization failed.errMsg==>["+ex.getMessage()+"]");
                    RestContextEnv.setInitContextState(fail);
                    // Rethrowing only ends the background thread through its uncaught exception
                    // handler; init has already returned, so callers learn of the failure through
                    // RestContextEnv alone.
                    throw new RemoteException("Service startup rpcContext initialization failed.errMsg->["+ex.getMessage()+"]", ex);
                }finally {
                    RemoteLock.unlock();
                }
            }).start();

        }
    }



    /**
     * applicationContext and applicationName are set first because later steps read them.
     * publishingService gives ServiceListManage its group names before startTask makes it pull.
     */
    private void asyncInit(ContextRefreshedEvent event) {
        this.applicationContext = event.getApplicationContext();
        String applicationName = event.getApplicationContext().getEnvironment().getProperty("spring.application.name");
        // A missing spring.application.name throws IllegalArgumentException, which the init thread
        // records as FAIL.
        Assert.notNull(applicationName, "applicationName is not null");
        this.applicationName = applicationName;
        this.prepareEnv();
        this.initDataId();
        this.doParse();
        this.initRestMvcMetadata();
        this.publishingService();
        this.initRestContext();
        this.startTask();
    }

    private void initRestMvcMetadata() {
        RequestMappingParser requestMappingParser = this.applicationContext.getBean(RequestMappingParser.class);
        requestMappingParser.setApplicationContext(this.applicationContext);
        requestMappingParser.setApplicationName(this.applicationName);
        requestMappingParser.doParse();
    }

    private void setRestClient(){
        RestProvider.setRestClient(this.applicationContext.getBean(RestClient.class));
        RestProvider.setRestRpcClient(this.applicationContext.getBean(RestRpcClient.class));
    }

    private void startTask() {
        // The flag is a Boolean that may be null, and null counts as disabled here. Discovery
        // therefore starts only on an explicit true, while the server lists are pulled either way.
        if(null!= RestContextEnv.getRegisterCenterEnabled() && RestContextEnv.getRegisterCenterEnabled()){
            DefaultServiceDiscovery defaultServiceDiscovery = this.applicationContext.getBean(DefaultServiceDiscovery.class);
            defaultServiceDiscovery.startDiscoveryTask();
        }
        this.pullServerList();
    }

    private void initRestContext() {
        RestContextFactory restContextFactory = this.applicationContext.getBean(RestContextFactory.class);
        restContextFactory.createRestContext();
        RouteFactory routeFactory = this.applicationContext.getBean(RouteFactory.class);
        routeFactory.createRouteContext(this.applicationContext);
        RestInterceptorFactory restInterceptorFactory = this.applicationContext.getBean(RestInterceptorFactory.class);
        restInterceptorFactory.createRestInterceptor(this.applicationContext);
        this.initInnerDubboClient();
        this.setRestClient();
    }

    private void prepareEnv() {
        String ips = RestContextEnv.getDiscoveryAddr();
        // Splits a comma-separated list, so "h1,h2" gives two entries; a null or empty value gives
        // an empty list.
        List<String> discoveryAddr = StringUtils.isNotEmpty(ips)? Arrays.asList(ips.split(",")):Collections.emptyList();

        // With no addresses, server-list pulling is switched off and no discovery address list is
        // stored.
        if(CollectionUtils.isEmpty(discoveryAddr)){
            RestContextEnv.setPullServerState(false);
        }else{
            RestContextEnv.setDiscoveryServerAddr(discoveryAddr);
        }
        RestContextEnv.setApplicationName(this.applicationName);
    }

    private void publishingService() {
        this.publishingRpcService();
        this.exportGroupServiceName();
    }



    protected void publishingRpcService() {
        Properties properties    = System.getProperties();
        // Iterates over a copy of the system property entries, so changes made to System
        // properties during the loop do not affect it.
        Set<Map.Entry<Object, Object>> copySet    = new HashSet<Map.Entry<Object, Object>>(properties.entrySet());
        Map<String, String>            rpcRefCopyMap = new HashMap<String, String>();
        Map<String, String>            rpcScopeCopyMap = new HashMap<String, String>();

        for(Map.Entry<Object, Object> entry:copySet) {
            String key = entry.getKey().toString();

            // A key of the form rpcservice.<name>.ref or rpcservice.<name>.scope is cut down to
            // <name>. For example, rpcservice.userApi.ref=x puts userApi->x into the ref map; keys
            // with other suffixes are ignored.
            if(key.startsWith("rpcservice.") && key.endsWith(".ref")) {
                String value = entry.getValue().toString();

                key = key.substring("rpcservice.".length());
                key = key.substring(0, key.length() - ".ref".length());
                rpcRefCopyMap.put(key, value);
            }else if(key.startsWith("rpcservice.") && key.endsWith(".scope")) {
                String value = entry.getValue().toString();

                key = key.substring("rpcservice.".length());
                key = key.substring(0, key.length() - ".scope".length());
                rpcScopeCopyMap.put(key, value);
            }
        }
        ProtocolHandler protocolHandler = new ProtocolHandler(rpcRefCopyMap,rpcScopeCopyMap,applicationContext);
        protocolHandler.handler();
    }

    private void exportGroupServiceName() {
        WeaverConfigUtils weaverConfigUtils = this.applicationContext.getBean(WeaverConfigUtils.class);
        List<String> serviceList = weaverConfigUtils.getMergeServiceName();
        // The set drops duplicate merged names, and this application's own name is always
        // included.
        Set<String> convertServiceList = new HashSet<>(serviceList);
        convertServiceList.add(this.applicationName);
        ServiceListManage serviceListManage = this.applicationContext.getBean(ServiceListManage.class);
        serviceListManage.setGroupServiceName(convertServiceList);
    }

    private void initDataId(){
            // Unlike startTask, a null flag counts as enabled here, so the data id is pushed
            // unless the config center is explicitly false.
            if(null==RestContextEnv.getConfigCenterEnabled() || RestContextEnv.getConfigCenterEnabled()){
                RestConfigCenterUphold.pushServicePathDataId();
            }
    }

    private void doParse(){
        //解析 properties
        this.doParseProperties();
    }

    private void doParseProperties() {
        // Also collects parsers from ancestor contexts. A parser that throws is logged and
        // skipped, so the other parsers still run and start-up carries on.
        Map<String, PropertiesParser> parseBeans = BeanFactoryUtils.beansOfTypeIncludingAncestors(this.applicationContext, PropertiesParser.class);
        parseBeans.forEach((k,v)->{
            try{
                v.doParse();
            }catch (Throwable ex) {
                log.error("Failed to parse Properties", ex);
            }
        });
    }


    /**
     * Each pull runs on its own new thread, so this method returns at once and the path and RPC
     * pulls run in parallel. Their failures do not reach asyncInit.
     */
    public void pullServerList() {
        ServiceListManage serviceListManage = this.applicationContext.getBean(ServiceListManage.class);
        new Thread(serviceListManage::pullPathServiceList).start();
        new Thread(serviceListManage::pullRpcServiceList).start();
    }

    private void initInnerDubboClient(){
        // beanOfType throws unless there is exactly one DubboInnerServiceClient bean, and that
        // failure makes the whole start-up FAIL.
        AbstractInnerDubboClient.setDubboInnerServiceClient(BeanFactoryUtils.beanOfType(applicationContext, DubboInnerServiceClient.class));
    }

}
