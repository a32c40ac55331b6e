/*
 * Holds the timing data for a single Redis command: execution time, time to borrow and to release
 * a pooled connection, the command name, and the start time. All values are set through the
 * constructor and can be changed later through setters.
 */
package com.zalmevel.framework.log.bean;

public class MonitorRedisBean {
    /** redis命令执行时间 */
    private long time;
    /** 从链接池中获取一条链接耗时 */
    private long connectionTimeDoGet;
    /** 释放链接耗时 */
    private long connectionTimeRelease;
    /** redis命令名 */
    private String name;
    /** 开始执行时间 */
    private long launchTime;

    /**
     * The arguments are assigned positionally. The name comes fourth, between the two connection
     * timings and launchTime, so swapping the numeric arguments would not cause a compile error.
     */
    public MonitorRedisBean(long time, long connectionTimeDoGet, long connectionTimeRelease,
        String name,long launchTime) {
        this.time = time;
        this.connectionTimeDoGet = connectionTimeDoGet;
        this.connectionTimeRelease = connectionTimeRelease;
        this.name = name;
        this.launchTime = launchTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getConnectionTimeDoGet() {
        return connectionTimeDoGet;
    }

    public void setConnectionTimeDoGet(long connectionTimeDoGet) {
        this.connectionTimeDoGet = connectionTimeDoGet;
    }

    public long getConnectionTimeRelease() {
        return connectionTimeRelease;
    }

    public void setConnectionTimeRelease(long connectionTimeRelease) {
        this.connectionTimeRelease = connectionTimeRelease;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }
}
