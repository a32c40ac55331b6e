/*
 * Holds the measurements of one SQL execution (timings, a count, the statement, its id and its
 * parameters flattened into one string) with plain getters and setters; per-thread lists of these
 * are kept in AllOneContainer.monitorSqlContainer.
 */
package com.zalmevel.framework.log4j2.bean;

public class MonitorSqlBean {

    private String wid;

    private long sqlTime;

    private int sqlCount;

    private long connectionTime;

    private long handleResultSetsTime;

    private long start;

    private String sql;

    private String sqlId;

    /**
     * Parameters are stored as one String, so whoever builds the bean decides how they are
     * formatted.
     */
    private String sqlParam;


    /**
     * Arguments are positional and several share a type: wid comes first; sqlTime precedes the int
     * count; connectionTime, handleResultSetsTime and start follow it as longs; sql, sqlId and
     * sqlParam trail as Strings. Passing two same-typed values in the wrong order compiles without
     * error and silently mislabels them.
     */
    public MonitorSqlBean(String wid, long sqlTime, int sqlCount, long connectionTime, long handleResultSetsTime, long start, String sql, String sqlId, String sqlParam) {
        this.wid = wid;
        this.sqlTime = sqlTime;
        this.sqlCount = sqlCount;
        this.connectionTime = connectionTime;
        this.handleResultSetsTime = handleResultSetsTime;
        this.start = start;
        this.sql = sql;
        this.sqlId = sqlId;
        this.sqlParam = sqlParam;
    }

    public String getWid() {
        return wid;
    }

    public void setWid(String wid) {
        this.wid = wid;
    }

    public long getSqlTime() {
        return sqlTime;
    }

    public void setSqlTime(long sqlTime) {
        this.sqlTime = sqlTime;
    }

    public int getSqlCount() {
        return sqlCount;
    }

    public void setSqlCount(int sqlCount) {
        this.sqlCount = sqlCount;
    }

    public long getConnectionTime() {
        return connectionTime;
    }

    public void setConnectionTime(long connectionTime) {
        this.connectionTime = connectionTime;
    }

    public long getHandleResultSetsTime() {
        return handleResultSetsTime;
    }

    public void setHandleResultSetsTime(long handleResultSetsTime) {
        this.handleResultSetsTime = handleResultSetsTime;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getSqlId() {
        return sqlId;
    }

    public void setSqlId(String sqlId) {
        this.sqlId = sqlId;
    }

    public String getSqlParam() {
        return sqlParam;
    }

    public void setSqlParam(String sqlParam) {
        this.sqlParam = sqlParam;
    }
}
