/*
 * Holds process-wide remote-call settings in static volatile fields, so a value written on one
 * thread is seen by readers on other threads. The Boolean fields start as null, which means "not
 * yet set" and is distinct from true or false. Lombok's @Getter and @Setter on static fields
 * produce static accessors, and Lombok skips any accessor whose name is already written by hand
 * here. Service-path data and gateway path data are not stored here; those calls are passed on to
 * CustomConfigCenterManage and ParsePropertiesConfig.
 */
package com.zalmevel.framework.remote.config;

import com.zalmevel.framework.remote.entity.ServicePathDto;
import com.zalmevel.framework.remote.enums.SchemeEnum;
import com.zalmevel.framework.remote.parser.ParsePropertiesConfig;
import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * remote service config
 */
public abstract class RemoteServiceConfig {

    /**
     * 注册中心模式配置选择
     */
    public static final String MODE_SELECT_CONFIG = "weaver.framework.registrycenter.enabled";

    /**
     * config center enabled
     */
    public static final String CONFIG_CENTER_ENABLED = "weaver.framework.configcenter.enabled";


    /** 是否启用懒加载 */
    public final static String LAZY_DUUBO_BEAN_ENABLE = "weaver.dubbo.spring.main.lazy-initialization";

    /**
     * discovery server addr config
     */
    public static final String REMOTE_DISCOVERY_ADDR = "weaver.remote.discovery.server-addr";


    /**
     * scheme prefix
     */
    public static final String SCHEME_PREFIX = "weaver.rest.scheme";

    /**
     * 本地环境是否使用远程调用
     * true 表示拦截，直接使用远程调用，false 表示使用本地调用
     */
    public static final String REMOTE_FIRST = "weaver.forlocaltest.remoteFirst";

    /**
     * register server address
     */
    @Getter
    @Setter
    public static volatile List<String> discoveryServerAddr;

    /**
     * register status
     */
    @Getter
    private static volatile Boolean registerCenterEnabled = null;

    /**
     * config center status
     */
    @Getter
    private static volatile Boolean configCenterEnabled = null;



    /**
     * pull server list
     */
    @Getter
    @Setter
    private static volatile boolean pullServerList = true;

    /**
     * current scheme
     */
    @Getter
    @Setter
    private static volatile SchemeEnum scheme = SchemeEnum.HTTP;


    /** 本地环境是否使用远程调用 */
    @Getter
    @Setter
    private static volatile Boolean remoteFirst = null;


    /** 是否启用懒加载 */
    private static volatile Boolean isLazyDubboBean = null;

    /**
     * getServicePath
     * @return
     */
    public static Map<String, Object> getServicePathData() {
        // Returns the live ConcurrentHashMap cache, not a copy, so entries added later through
        // CustomConfigCenterManage.setServicePath show up in it, and a caller's writes change the
        // shared cache.
        return CustomConfigCenterManage.getServicePath();
    }

    /**
     * setRegisterStatus
     * @param regsiterStatus
     */
    public static void setRegisterCenterEnabled(Boolean regsiterStatus) {
        // Stores the value without checks; passing null puts the flag back into the unset state.
        registerCenterEnabled = regsiterStatus;
    }

    /**
     * get pull server list
     * @return
     */
    public static boolean isPullServerList() {
        // Starts as true until setPullServerList changes it.
        return pullServerList;
    }

    /**
     * set pull server list
     * @param pullServerList
     */
    public static void setPullServerList(boolean pullServerList) {
        RemoteServiceConfig.pullServerList = pullServerList;
    }



    /**
     * set scheme
     * @param scheme
     */
    public static void setScheme(SchemeEnum scheme) {
        RemoteServiceConfig.scheme = scheme;
    }




    /**
     * set discovery server addr
     * @param discoveryServerAddr
     */
    public static void setDiscoveryServerAddr(List<String> discoveryServerAddr) {
        // Keeps the caller's list reference as given, so later changes to that list are visible
        // here.
        RemoteServiceConfig.discoveryServerAddr = discoveryServerAddr;
    }




    /**
     * get ParsePropertiesConfig gateway config
     * @return
     */
    public static Map<String, ServicePathDto> getConvertGatewayConfig() {
        // The returned map cannot be written through and throws UnsupportedOperationException on
        // put. Its contents still change when the parser refills or clears the cache.
        return ParsePropertiesConfig.getConvertGatewayConfig();
    }


    public static Boolean isLazyDubboBean() {
        // Returns null until setIsLazyDubboBean is called, so unboxing the result to boolean
        // before then throws NullPointerException.
        return isLazyDubboBean;
    }

    public static void setIsLazyDubboBean(Boolean lazyDubboBean) {
        isLazyDubboBean = lazyDubboBean;
    }

    public static Boolean getRemoteFirst() {
        // Null until set. When true, local calls are intercepted and sent remotely, as the
        // REMOTE_FIRST key describes; false keeps local calls.
        return remoteFirst;
    }

    public static void setRemoteFirst(Boolean remoteFirst) {
        RemoteServiceConfig.remoteFirst = remoteFirst;
    }

    public static Boolean getConfigCenterEnabled() {
        // Null until setConfigCenterEnabled runs, so callers must handle the unset case before
        // treating the result as a boolean.
        return configCenterEnabled;
    }

    public static void setConfigCenterEnabled(Boolean configCenterEnabled) {
        RemoteServiceConfig.configCenterEnabled = configCenterEnabled;
    }

    /**
     * 当前应用名称
     */
    @Getter
    @Setter
    private static volatile String applicationName;
}
