/*
 * Maps the codes "1", "2" and "3" to secret modes; getMode(String) scans them in order and returns
 * null when no code matches.
 */
package com.zalmevel.framework.configcenter.sdk.client.enums;

public enum ConfigCenterSecretModeEnum {

    MODE1("1"),
    MODE2("2"),
    MODE3("3");

    public String mode;

    ConfigCenterSecretModeEnum(String mode) {
        this.mode = mode;
    }

    public static ConfigCenterSecretModeEnum getMode(String mode) {
        for (ConfigCenterSecretModeEnum secretMode : values()) {
            // Comparing from the constant's side means a null code returns null rather than
            // throwing.
            if (secretMode.mode.equals(mode)) {
                return secretMode;
            }
        }
        return null;
    }

    public String getMode() {
        return mode;
    }
}
