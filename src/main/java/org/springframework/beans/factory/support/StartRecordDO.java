/*
 * Gathers startup timing data: per-bean times, per-key StartStageDO and FocusTime records and
 * comparison values, each in a string-keyed HashMap, plus one start timestamp.
 */
package org.springframework.beans.factory.support;

import java.util.HashMap;
import java.util.Map;

public class StartRecordDO {

    private Map<String, Long> beanInitTime=new HashMap<>();

    private Map<String,StartStageDO> startStageTimes=new HashMap<>();

    private Map<String,FocusTime> startFocusTimes=new HashMap<>();

    private Map<String,Long> startStageCompareTime=new HashMap<>();

    private long initTimeStart;

    /**
     * Getters hand out the live maps rather than copies, so callers fill them in place; the maps
     * are never null but have no synchronization.
     */
    public Map<String, Long> getBeanInitTime() {
        return beanInitTime;
    }

    public Map<String, StartStageDO> getStartStageTimes() {
        return startStageTimes;
    }

    public Map<String, FocusTime> getStartFocusTimes() {
        return startFocusTimes;
    }

    public Map<String, Long> getStartStageCompareTime() {
        return startStageCompareTime;
    }

    public long getInitTimeStart() {
        return initTimeStart;
    }

    public void setInitTimeStart(long initTimeStart) {
        this.initTimeStart = initTimeStart;
    }
}
