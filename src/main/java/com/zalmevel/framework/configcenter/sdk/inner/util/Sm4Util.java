/*
 * Decides whether JVM-side configuration values are decrypted, and decrypts them through
 * EncryptUtil. encryptEnabled and needHandle are the checks, and both read
 * ConfigCenterAdapterConfig on each call; decrypt does the work.
 */
package com.zalmevel.framework.configcenter.sdk.inner.util;

import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * jvm（Spring环境）中加密配置项的解密工具
 */
public class Sm4Util {

    private static final String PASSWORD_SUFFIX = "password";

    /**
     * weaver.framework.configcenter.jvm.encrypt.enabled为true且配置了密钥时开启
     */
    public static boolean encryptEnabled() {
        ConfigCenterAdapterConfig config = ConfigCenterAdapterConfig.getConfig();
        return config.getJvmEncryptEnabled() && StringUtils.isNotBlank(config.getSecretkey());
    }

    /**
     * 需要加解密的配置项：名称以password结尾，或匹配weaver.framework.configcenter.extrapatterns中的任一正则（逗号分隔）
     */
    public static boolean needHandle(String propertyName) {
        // The suffix test ignores case, so "db.Password" matches.
        if (StringUtils.endsWithIgnoreCase(propertyName, PASSWORD_SUFFIX)) {
            return true;
        }
        String extraPatterns = ConfigCenterAdapterConfig.getConfig().getExtrapatterns();
        // Each entry is trimmed and must match the whole name, as String.matches requires; for
        // example ".*secret.*". Blank entries are skipped.
        return StringUtils.isNotBlank(extraPatterns)
                && Arrays.stream(extraPatterns.split(",")).anyMatch(p -> StringUtils.isNotBlank(p) && propertyName.matches(p.trim()));
    }

    /**
     * 用配置的密钥和加密模式解密ENC(...)形式的值，其他值原样返回
     */
    public static String decrypt(String propertyName, String value) {
        try {
            return EncryptUtil.handleSm4Content(value, false, null);
        } catch (Exception e) {
            // Any failure is rethrown unchecked with the property name, so the caller sees which
            // key could not be decrypted.
            throw new RuntimeException(propertyName + " decrypt failed", e);
        }
    }
}
