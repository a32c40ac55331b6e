/*
 * Plain mutable holder for six long durations, one per startup phase named by its fields, with a
 * getter and setter each and no logic. StartRecordDO keeps instances keyed by string in its
 * startFocusTimes map; units and keys are chosen by callers, not here.
 */
package org.springframework.beans.factory.support;

public class FocusTime {

    /**
     * Every field starts at 0 until its setter runs, so a zero reading cannot be told apart from a
     * phase that was never recorded.
     */
    private long doScanTime;
    private long processImportTime;
    private long runnerTime;
    private long addMapperTime;
    private long preInstantiateSingletonsTime;
    private long listenerInitTime;

    public long getDoScanTime() {
        return doScanTime;
    }

    public void setDoScanTime(long doScanTime) {
        this.doScanTime = doScanTime;
    }

    public long getProcessImportTime() {
        return processImportTime;
    }

    public void setProcessImportTime(long processImportTime) {
        this.processImportTime = processImportTime;
    }

    public long getRunnerTime() {
        return runnerTime;
    }

    public void setRunnerTime(long runnerTime) {
        this.runnerTime = runnerTime;
    }

    public long getAddMapperTime() {
        return addMapperTime;
    }

    public void setAddMapperTime(long addMapperTime) {
        this.addMapperTime = addMapperTime;
    }

    public long getPreInstantiateSingletonsTime() {
        return preInstantiateSingletonsTime;
    }

    public void setPreInstantiateSingletonsTime(long preInstantiateSingletonsTime) {
        this.preInstantiateSingletonsTime = preInstantiateSingletonsTime;
    }

    public long getListenerInitTime() {
        return listenerInitTime;
    }

    public void setListenerInitTime(long listenerInitTime) {
        this.listenerInitTime = listenerInitTime;
    }

}
