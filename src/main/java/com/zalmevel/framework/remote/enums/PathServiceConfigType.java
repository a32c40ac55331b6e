/*
 * Three configuration kinds as bare constants with no fields or methods.
 */
package com.zalmevel.framework.remote.enums;

/**
 * 配置类型
 */
public enum PathServiceConfigType {

    GATE_WAY,

    GATE_WAY_ROUTE,

    EXT
}
