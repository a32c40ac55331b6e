/*
 * Holds process-wide REST state in static volatile fields, and the current thread's trace ID and
 * remote instance IP in ThreadLocals. It extends SystemContextEnv, so the fixed settings, their
 * keys and DynamicsContext's switches are all reached through this one class. Everything is static
 * and the class cannot be instantiated. Per-thread values stay on the thread until the matching
 * remove call, so pooled threads must call removeRestTraceId and removeRestInstanceIp when work
 * ends, or the next task sees stale values. A setter simply replaces the shared value; volatile
 * gives visibility but no coordination between writers.
 */
package com.zalmevel.framework.remote.env;

import com.zalmevel.framework.remote.enums.AppInitContextState;

import java.util.List;

public final class RestContextEnv extends SystemContextEnv{

    /*线程上下文默认绑定信息*/
    private static final ThreadLocal<String> REST_TRACE_ID = new ThreadLocal<>();
    /**
     * Starts empty on each thread, so get returns null until set is called on that thread.
     */
    private static final ThreadLocal<String> REST_INSTANCE_IP = new ThreadLocal<>();

    /**
     * Private constructor plus final class: no instances and no subclasses.
     */
    private RestContextEnv() {

    }

    /**
     * 是否主动拉延服务列表
     */
    private static volatile boolean pullServerState = true;

    /**
     * 服务编码集合
     */
    public static volatile List<String> discoveryServerAddr;

    /**
     * 应用初始化上下文状态
     */
    private static volatile AppInitContextState initContextState = null;

    /**
     * 注册模式状态
     */
    private static volatile Boolean registerCenterEnabled = null;

    /**
     * Null until setApplicationName runs.
     */
    private static volatile String applicationName;

    /**
     * 获取当前线程的调用链路ID
     *
     * @return
     */
    public static String getRestTraceId() {
        // Null on a thread that never set a trace ID or has removed it.
        return REST_TRACE_ID.get();
    }

    /**
     * 设置当前线程的调用链路ID
     *
     * @param restTraceId
     */
    public static void setRestTraceId(String restTraceId) {
        REST_TRACE_ID.set(restTraceId);
    }

    /**
     * 移除当前线程的调用链路ID
     */
    public static void removeRestTraceId() {
        REST_TRACE_ID.remove();
    }

    /**
     * 获取当前线程的远程服务实例IP
     * @return
     */
    public static String getRestInstanceIp() {
        return REST_INSTANCE_IP.get();
    }

    /**
     * 设置当前线程的远程服务实例IP
     * @param instance
     */
    public static void setRestInstanceIp(String instance) {
        REST_INSTANCE_IP.set(instance);
    }

    /**
     * 删除当前线程的实例IP
     */
    public static void removeRestInstanceIp() {
        REST_INSTANCE_IP.remove();
    }

    /**
     * 获取主动拉延服务列表的状态
     * @return true: 需要更新，false:不需要更新
     */
    public static boolean isPullServerList() {
        return pullServerState;
    }

    /**
     * 设置主动拉延服务列表的状态
     * @param pullServerState
     */
    public static void setPullServerState(boolean pullServerState) {
        // One flag for the whole process; a change is seen by every thread that later calls
        // isPullServerList.
        RestContextEnv.pullServerState = pullServerState;
    }

    /**
     * 返回发现服务编码集合
     * @return
     */
    public static List<String> getDiscoveryServerAddr() {
        // Returns the stored list reference as is; the field is also public, so it can be assigned
        // without this setter.
        return discoveryServerAddr;
    }

    /**
     * 设置发现服务编码集合
     * @param discoveryServerAddr
     */
    public static void setDiscoveryServerAddr(List<String> discoveryServerAddr) {
        // Stores the caller's reference without copying, so later changes to that list are visible
        // through the getter.
        RestContextEnv.discoveryServerAddr = discoveryServerAddr;
    }

    /**
     * 获取初始化状态
     * @return
     */
    public static AppInitContextState getInitContextState() {
        // Null means no state has been recorded yet.
        return initContextState;
    }

    /**
     * 设置初始化状态
     * @param initContextState
     */
    public static void setInitContextState(AppInitContextState initContextState) {
        RestContextEnv.initContextState = initContextState;
    }

    /**
     * 获取是否开启注册中心模式
     * @return
     */
    public static Boolean getRegisterCenterEnabled() {
        // Three states: null means not decided yet, which is distinct from false.
        return registerCenterEnabled;
    }

    /**
     * 设置注册模式状态
     * @param registerStatus
     */
    public static void setRegisterCenterEnabled(Boolean registerStatus) {
        RestContextEnv.registerCenterEnabled = registerStatus;
    }

    /**
     * 应用名
     * @return
     */
    public static String getApplicationName() {
        return applicationName;
    }

    /**
     * 设置应用名
     * @param applicationName
     */
    public static void setApplicationName(String applicationName) {
        RestContextEnv.applicationName = applicationName;
    }

}
