/*
 * Holds one Redis monitoring sample (a time value, two connection timings, a name and a launch
 * time) with plain getters and setters; per-thread lists of these are kept in
 * AllOneContainer.monitorRedisContainer.
 */
package com.zalmevel.framework.log4j2.bean;

public class MonitorRedisBean {

    private long time;

    private long connectionTimeDoGet;

    private long connectionTimeRelease;

    private String name;

    private long launchTime;

    /**
     * All five values must be supplied here; declaring this constructor removes Java's implicit
     * no-argument one, so code that creates beans through a default constructor cannot build this
     * class.
     */
    public MonitorRedisBean(long time, long connectionTimeDoGet, long connectionTimeRelease, String name, long launchTime) {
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
