/*
 * Holds shared string values: a plain name value, key names for a flow mark and a log id, four
 * one-character flow mark codes, and the data id of the monitor platform properties file.
 */
package com.zalmevel.common.base.consts;

public class GConst {
    public static final String WEAVER = "weaver";

    public static final String FLOW_MARK = "FLOW_MARK";
    public static final String LOG_ID = "LOG_ID";

    //=================流程染色常量start===================
    String RECALL_FLOW_MARK = "4";

    String SAMPLING_FLOW_MARK = "3";

    String PRESSURE_FLOW_MARK = "2";

    String AUTOMATION_FLOW_MARK = "1";
     //=================流程染色常量end===================

    //=================监控平台常量start======================
    public static final String MONITOR_PLATFORM_PROP_DATA_ID = "weaver-monitor-platform.properties";
    //=================监控平台常量end========================
}
