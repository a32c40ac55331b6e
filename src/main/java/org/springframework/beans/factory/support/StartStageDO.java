/*
 * Holds five long timings for stages of a context refresh, named after the steps they measure,
 * with a getter and setter each and no validation; StartRecordDO stores one per string key in
 * startStageTimes.
 */
package org.springframework.beans.factory.support;

public class StartStageDO {

    /**
     * Each field stays 0 until set, and nothing here checks that values are non-negative or that
     * stages are recorded in order.
     */
    private long invokeBeanFactoryPostProcessorsTime;

    private long registerBeanPostProcessorsTime;

    private long initMessageSourceTime;

    private long finishBeanFactoryInitializationTime;

    private long finishRefresh;

    public long getInvokeBeanFactoryPostProcessorsTime() {
        return invokeBeanFactoryPostProcessorsTime;
    }

    public void setInvokeBeanFactoryPostProcessorsTime(long invokeBeanFactoryPostProcessorsTime) {
        this.invokeBeanFactoryPostProcessorsTime = invokeBeanFactoryPostProcessorsTime;
    }

    public long getRegisterBeanPostProcessorsTime() {
        return registerBeanPostProcessorsTime;
    }

    public void setRegisterBeanPostProcessorsTime(long registerBeanPostProcessorsTime) {
        this.registerBeanPostProcessorsTime = registerBeanPostProcessorsTime;
    }

    public long getInitMessageSourceTime() {
        return initMessageSourceTime;
    }

    public void setInitMessageSourceTime(long initMessageSourceTime) {
        this.initMessageSourceTime = initMessageSourceTime;
    }

    public long getFinishBeanFactoryInitializationTime() {
        return finishBeanFactoryInitializationTime;
    }

    public void setFinishBeanFactoryInitializationTime(long finishBeanFactoryInitializationTime) {
        this.finishBeanFactoryInitializationTime = finishBeanFactoryInitializationTime;
    }

    public long getFinishRefresh() {
        return finishRefresh;
    }

    /**
     * Setters overwrite rather than add, so recording the same stage twice keeps only the last
     * value.
     */
    public void setFinishRefresh(long finishRefresh) {
        this.finishRefresh = finishRefresh;
    }

}
