/*
 * Lists the startup stages, each with a string code and a text. Codes "1" to "6" follow the
 * startup order, and FAIL uses "-1", outside that sequence.
 */
package com.zalmevel.framework.enums;

/**
 * 应用启动阶段，按启动顺序排列；写入 weaver-app-stats.properties
 */
public enum StatsAppState {

    START("1", "starting"),
    ENVIRONMENT("2", "environment prepared"),
    INIT_CONTEXT("3", "context initialized"),
    PREPARED_CONTEXT("4", "context prepared"),
    APP_STARTED("5", "started"),
    DONE("6", "ready"),
    FAIL("-1", "failed");

    private final String code;

    private final String describe;

    StatsAppState(String code, String describe) {
        this.code = code;
        this.describe = describe;
    }

    public String getCode() {
        return code;
    }

    public String getDescribe() {
        return describe;
    }
}
