package com.zalmevel.framework.abstraction;

/**
 * One block returned by {@link IMonitoryService#monitor()}; shown as a table row on the /monitor pages.
 */
public class MonitorResult extends TableRowData {
}
