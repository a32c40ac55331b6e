/*
 * Holds one per-thread flag that starts as false on every thread.
 */
package com.zalmevel.framework.log.container;

/**
 * 总开关的详细信息日志追踪日志，traceModeDetail==TRUE代表开启的全链路追踪成功，表示这次请求的所有参与者都要打印详细信息
 */
public class TraceMode {

    public static ThreadLocal<Boolean> traceModeDetail = ThreadLocal.withInitial(() -> false);

}
