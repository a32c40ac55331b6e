/*
 * Holds the metrics for one SQL execution: the owning HTTP request ID (wid), execution and
 * connection times, result-set handling time, row count, start timestamp, the statement, the
 * method that ran it, and its parameters. Values are supplied together through the nine-argument
 * constructor and can be replaced afterwards through setters. The class performs no filtering, so
 * whatever is passed as sql or sqlParam is stored unchanged.
 */
package com.zalmevel.framework.log.bean;

/**
 * The constructor takes every field, and there is no no-argument constructor.
 */
public class MonitorSqlBean {
    /** sql所属的http请求ID */
    private String wid;
    /** 数据库执行时间 */
    private long sqlTime;
    /** 数据库命中条数 */
    private int sqlCount;
    /** 获取数据库链接耗时 */
    private long connectionTime;
    /** 处理结果集耗时 */
    private long handleResultSetsTime;
    /** sql初次执行时间戳 */
    private long start;
    /** sql语句, 要根据业务需要, 过滤掉敏感数据字段和字段值 */
    private String sql;
    /** 执行sql的方法或函数 */
    private String sqlId;
    /** sql语句参数, 要根据业务需要, 过滤掉敏感数据字段和字段值*/
    private String sqlParam;

    /**
     * The order is wid, three timing-related values (sqlTime, then sqlCount as an int, then
     * connectionTime), handleResultSetsTime, start, and then three strings. Because adjacent long
     * parameters share a type, mixing them up compiles silently. The sensitive-data filtering
     * described in the field comments must be done by the caller before construction.
     */
    public MonitorSqlBean(String wid, long sqlTime, int sqlCount, long connectionTime,
        long handleResultSetsTime, long start, String sql, String sqlId, String sqlParam) {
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
