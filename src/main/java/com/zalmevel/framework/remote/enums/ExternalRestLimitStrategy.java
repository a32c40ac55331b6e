/*
 * Two named ways of limiting external calls; the shown code attaches no behaviour.
 */
package com.zalmevel.framework.remote.enums;

public enum ExternalRestLimitStrategy {

    /**
     * 突发
     */
    BURSTY,

    /**
     * 预热
     */
    WARMING,
}
