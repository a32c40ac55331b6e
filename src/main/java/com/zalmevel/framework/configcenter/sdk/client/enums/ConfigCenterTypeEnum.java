/*
 * Lists the supported config center types, each with a lowercase type string; getTypeStr turns an
 * enum value into that string for ConfigCenterServiceFactory.
 */
package com.zalmevel.framework.configcenter.sdk.client.enums;

import java.util.Objects;

/**
 * 统一配置中心类型枚举类
 *
 */
public enum ConfigCenterTypeEnum {

    NACOS("nacos"),
    APOLLO("apollo"),
    TSFCONSUL("tsfconsul"),
    EDAS("edas"),;

    private String type;

    ConfigCenterTypeEnum(String type) {
        this.type = type;
    }

    public static String getTypeStr(ConfigCenterTypeEnum configCenterType) {
        for (ConfigCenterTypeEnum type : ConfigCenterTypeEnum.values()) {
            // Objects.equals matches no constant for a null argument, so a null type falls through
            // and returns null.
            if (Objects.equals(configCenterType, type)) {
                return configCenterType.getType();
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

}
