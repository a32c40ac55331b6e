/*
 * Process-wide settings meant to stay fixed at startup: property key constants, plus static
 * volatile fields whose initializers serve as defaults until RestEnvironment overwrites them from
 * the Spring environment. It extends DynamicsContext, so the fixed settings and the runtime
 * switches form one static hierarchy that RestContextEnv exposes. Setters only store the given
 * value, with no validation and no notice to readers. The config-center and remote-first flags
 * start as null and stay null until their setters run.
 */
package com.zalmevel.framework.remote.env;

import com.zalmevel.framework.remote.enums.ExternalRestLimitStrategy;
import com.zalmevel.framework.remote.enums.ProtocolEnum;
import com.zalmevel.framework.remote.enums.SchemeEnum;

/**
 * 系统级保存的变量，这种值不适合在运行时进行更改
 * 否则将不会生效或者引起其他异常错误
 */
class SystemContextEnv extends DynamicsContext {
    /*注册中心协议等*/
    public static final String REST_PROTOCOL_KEY = "weaver.rest.protocol";

    /**
     * Read by RestEnvironment into discoveryAddr, with an empty string as the fallback.
     */
    public static final String REMOTE_DISCOVERY_ADDR_KEY = "weaver.remote.discovery.server-addr";

    public static final String SCHEME_KEY = "weaver.rest.scheme";

    public static final String RPC_LAZY_KEY = "weaver.rest.rpc.lazy-initialization";

    /**
     * Not read by RestEnvironment; the same holds for the next two keys.
     */
    public static final String MODE_SELECT_CONFIG = "weaver.framework.registrycenter.enabled";

    public static final String CONFIG_CENTER_ENABLED = "weaver.framework.configcenter.enabled";

    public static final String REMOTE_FIRST = "weaver.forlocaltest.remoteFirst";

    public static final String LOCAL_IP_MODEL = "weaver.framework.net.localHost.enabled";

    public static final String RPC_LOCAL_MODEL = "weaver.framework.rest.rpc.local-mode";

    public static final String EXTERNAL_REST_LIMIT_STRATEGY = "weaver.framework.rest.external.limit.strategy";

    public static final String EXTERNAL_REST_LIMIT_TOKENS = "weaver.framework.rest.external.limit.refillTokens";


    /**
     * 协议类型
     */
    private static volatile ProtocolEnum protocolEnum = ProtocolEnum.HESSIAN;

    /**
     * 注册中心的服务地址
     */
    private static volatile String discoveryAddr;

    /**
     * 注册中心的请求服务
     */
    private static volatile SchemeEnum scheme = SchemeEnum.HTTP;

    /**
     * 开启拉模式，决定客户端代理类的初始化方式
     */
    private static volatile boolean rpcLazy = false;

    /**
     * 配置中心启用状态
     */
    private static volatile Boolean configCenterEnabled = null;

    /**
     * 代表在配置中心先起作用
     */
    private static volatile Boolean firstRemoteControl = null;

    /**
     * 是否采用服务器的主机名作为调用方式
     */
    private static volatile boolean netLocalHost = false;

    /**
     * RPC调用时是否启用InJvmPath
     */
    private static volatile boolean restRpcLocalMode = true;

    /**
     * 外部接口限流策略
     */
    private static volatile ExternalRestLimitStrategy externalRestLimitStrategy = ExternalRestLimitStrategy.WARMING;

    /**
     * Refill amount for external limiting; the initial 100 equals RestEnvironment's fallback. A
     * double, so fractional values such as 0.5 are kept.
     */
    private static volatile double externalRestLimitRefillTokens = 100;


    /**
     * 获取协议
     *
     * @return
     */
    public static ProtocolEnum getRestProtocol() {
        // HESSIAN until RestEnvironment runs, then the configured protocol.
        return protocolEnum;
    }


    /**
     * 添加协议
     *
     * @param protocolEnum
     */
    public static void setRestProtocol(ProtocolEnum protocolEnum) {
        SystemContextEnv.protocolEnum = protocolEnum;
    }

    /**
     * 获取发现服务地址
     *
     * @return
     */
    public static String getDiscoveryAddr() {
        // Null before RestEnvironment runs; an empty string afterwards if the key is absent.
        return discoveryAddr;
    }

    /**
     * 设置发现服务地址
     *
     * @param discoveryAddr
     */
    public static void setDiscoveryAddr(String discoveryAddr) {
        SystemContextEnv.discoveryAddr = discoveryAddr;
    }

    /**
     * 获取请求服务
     *
     * @return
     */
    public static SchemeEnum getScheme() {
        return scheme;
    }

    /**
     * 设置请求服务
     *
     * @param scheme
     */
    public static SchemeEnum setScheme(SchemeEnum scheme) {
        // Returns the stored value, so a caller can set and use it in one expression.
        SystemContextEnv.scheme = scheme;
        // Null is stored and returned as given; SchemeEnum.getScheme would throw
        // NullPointerException on it.
        return scheme;
    }

    /**
     * 是否关开启远程服务代理类的懒加载
     *
     * @return true: 开启 false:关闭
     */
    public static boolean isRpcLazy() {
        // False until RestEnvironment applies the lazy-initialization property.
        return rpcLazy;
    }

    /**
     * 设置是否开启懒加载
     *
     * @param rpcLazy
     */
    public static void setRpcLazy(boolean rpcLazy) {
        SystemContextEnv.rpcLazy = rpcLazy;
    }

    /**
     * 配置中心是否启动
     *
     * @return 返回true代表启动成功
     */
    public static Boolean getConfigCenterEnabled() {
        // Null until setConfigCenterEnabled runs, so callers must handle null as well as true and
        // false.
        return configCenterEnabled;
    }

    /**
     * 设置配置中心启用状态
     *
     * @param configCenterEnabled
     */
    public static void setConfigCenterEnabled(Boolean configCenterEnabled) {
        SystemContextEnv.configCenterEnabled = configCenterEnabled;
    }

    /**
     * 远程控制权，只是本地测试，实际上这种可能会造成诸多问题，若nacos里面引入了测试数据
     *
     * @return true: 需要优先从nacos读取
     */
    public static Boolean isFirstRemoteControl() {
        // Same three states as the config-center flag: null until setFirstRemoteControl runs.
        return firstRemoteControl;
    }

    /**
     * 设置远程控制权
     *
     * @param remoteFirst
     */
    public static void setFirstRemoteControl(Boolean remoteFirst) {
        SystemContextEnv.firstRemoteControl = remoteFirst;
    }

    /**
     * 是否采用服务器的主机名作为调用方式
     * @return true: 采用 false不采用
     */
    public static boolean isNetLocalHost() {
        return netLocalHost;
    }

    /**
     * 设置是否采用服务器的主机名作为调用方式
     * @param netLocalHost
     */
    public static void setNetLocalHost(boolean netLocalHost) {
        SystemContextEnv.netLocalHost = netLocalHost;
    }

    /**
     * RPC调用时是否启用InJvmPath
     * @return
     */
    public static boolean isRestRpcLocalMode() {
        // True unless RestEnvironment reads false from the local-mode key.
        return restRpcLocalMode;
    }

    /**
     * 设置RPC调用时是否启用InJvmPath
     * @param restRpcLocalMode
     */
    public static void setRestRpcLocalMode(boolean restRpcLocalMode) {
        SystemContextEnv.restRpcLocalMode = restRpcLocalMode;
    }

    /**
     * 获取限流策略
     * @return
     */
    public static ExternalRestLimitStrategy getExternalRestLimitStrategy() {
        // WARMING unless the strategy property is set to BURSTY.
        return externalRestLimitStrategy;
    }

    /**
     * 设置限流策略
     * @param strategy
     */
    public static void setExternalRestLimitStrategy(ExternalRestLimitStrategy strategy) {
        // Stored as given, including null.
        SystemContextEnv.externalRestLimitStrategy = strategy;
    }

    /**
     * 获取限流补给量
     * @return double
     */
    public static double getExternalRestLimitRefillTokens() {
        return externalRestLimitRefillTokens;
    }

    /**
     * 设置限流补给量
     * @param count
     */
    public static void setExternalRestLimitRefillTokens(double count) {
        // Any double is accepted, including zero or a negative value; no range is checked here.
        SystemContextEnv.externalRestLimitRefillTokens = count;
    }
}
