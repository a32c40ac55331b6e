package com.zalmevel.framework.abstraction;

import java.util.List;

/**
 * A bean that reports its state on the /monitor pages. Beans named "___name___" are also reachable
 * as /monitor/name.
 */
public interface IMonitoryService {

    List<MonitorResult> monitor();
}
