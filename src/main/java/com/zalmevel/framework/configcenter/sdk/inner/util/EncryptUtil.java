/*
 * Encrypts or decrypts config values with one of three strategies, chosen by mode. Every public
 * entry point funnels into handle. handle resolves the key from the caller or the configuration,
 * leaves blank input or input already in the target state alone, and otherwise calls crypt. crypt
 * is synchronized and re-initializes a mode's strategy only when the key differs from the one last
 * used for it, since that state is shared across calls. Decrypted results can be memoized per
 * mode, key and ciphertext.
 */
package com.zalmevel.framework.configcenter.sdk.inner.util;

import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig;
import com.zalmevel.framework.configcenter.sdk.inner.util.encrypt.AesEncryptStrategy;
import com.zalmevel.framework.configcenter.sdk.inner.util.encrypt.EncryptStrategy;
import com.zalmevel.framework.configcenter.sdk.inner.util.encrypt.JasyptEncryptStrategy;
import com.zalmevel.framework.configcenter.sdk.inner.util.encrypt.Sm4EncryptStrategy;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 配置内容加解密工具。
 * 加密模式：MODE1 国密SM4，MODE2 AES，MODE3 jasypt；未指定时使用weaver.framework.configcenter.secret.mode，默认MODE1。
 * 密文形如ENC(...)，已加密的内容不会再次加密，未加密的内容解密时原样返回；没有密钥时不做处理。
 */
public class EncryptUtil {

    private static final String ENCRYPTED_PREFIX = "ENC(";

    private static final String ENCRYPTED_SUFFIX = ")";

    private static final Map<ConfigCenterSecretModeEnum, EncryptStrategy> STRATEGIES = new EnumMap<>(ConfigCenterSecretModeEnum.class);

    /**
     * 每种模式当前已初始化的密钥（加解密实例是各策略类的静态变量）
     */
    private static final Map<ConfigCenterSecretModeEnum, String> INIT_KEYS = new EnumMap<>(ConfigCenterSecretModeEnum.class);

    /**
     * 解密缓存：模式:密钥:密文 -> 明文
     */
    private static final Map<String, String> DECRYPT_CACHE = new ConcurrentHashMap<>();

    /**
     * 当前的加密模式，为null时使用配置的模式
     */
    private static volatile ConfigCenterSecretModeEnum secretMode;

    static {
        // The map is filled once here and is only read afterwards, in crypt.
        STRATEGIES.put(ConfigCenterSecretModeEnum.MODE1, new Sm4EncryptStrategy());
        STRATEGIES.put(ConfigCenterSecretModeEnum.MODE2, new AesEncryptStrategy());
        STRATEGIES.put(ConfigCenterSecretModeEnum.MODE3, new JasyptEncryptStrategy());
    }

    public static void setSecretMode(ConfigCenterSecretModeEnum mode) {
        // This overrides the configured mode for all later calls in the process, and null returns
        // to the configured mode.
        secretMode = mode;
    }

    /**
     * 对需要加解密的配置项（见Sm4Util.needHandle）加密或解密，结果写回map
     */
    public static void parsePropertyInfoMap(Map<String, String> propertyInfoMap, boolean encrypt) {
        // Uses the configured key with the decrypt cache on.
        parsePropertyInfoMap(propertyInfoMap, encrypt, null, true);
    }

    public static void parsePropertyInfoMap(Map<String, String> propertyInfoMap, boolean encrypt, boolean useDecryptCache) {
        parsePropertyInfoMap(propertyInfoMap, encrypt, null, useDecryptCache);
    }

    /**
     * @param secretKey       密钥，为空时使用配置的密钥
     * @param useDecryptCache 解密时是否使用解密缓存
     */
    public static void parsePropertyInfoMap(Map<String, String> propertyInfoMap, boolean encrypt, String secretKey, boolean useDecryptCache) {
        // A null or empty map is a no-op.
        if (CollectionUtils.isEmpty(propertyInfoMap)) {
            return;
        }
        for (Map.Entry<String, String> entry : propertyInfoMap.entrySet()) {
            if (Sm4Util.needHandle(entry.getKey())) {
                // Values are replaced in place through the entry, so the map must support
                // setValue. needHandle selects keys the same way whichever mode is active.
                entry.setValue(handle(entry.getValue(), encrypt, secretKey, useDecryptCache));
            }
        }
    }

    /**
     * 加密或解密整段内容
     *
     * @param secretKey 密钥，为空时使用配置的密钥
     */
    public static String handleSm4Content(String content, boolean encrypt, String secretKey) {
        // Whole-content calls never use the decrypt cache.
        return handle(content, encrypt, secretKey, false);
    }

    /**
     * 开启jvm加密时，解密需要处理的配置项
     */
    public static String decryptJvm(String key, String value) {
        // This path goes straight to Sm4Util and uses neither the mode selection nor the ENC(
        // handling in this class.
        if (Sm4Util.encryptEnabled() && Sm4Util.needHandle(key)) {
            return Sm4Util.decrypt(key, value);
        }
        return value;
    }

    private static String handle(String content, boolean encrypt, String secretKey, boolean useDecryptCache) {
        // A non-blank request key takes priority over the configured one.
        String key = StringUtils.isNotBlank(secretKey) ? secretKey : ConfigCenterAdapterConfig.getConfig().getSecretkey();
        // Encrypting wrapped text or decrypting unwrapped text returns the input unchanged. For
        // example, encrypt=true on "ENC(x)" gives back "ENC(x)".
        if (StringUtils.isBlank(content) || StringUtils.isBlank(key) || isEncrypted(content) == encrypt) {
            return content;
        }
        ConfigCenterSecretModeEnum mode = getSecretMode();
        if (encrypt) {
            return ENCRYPTED_PREFIX + crypt(mode, key, content, true) + ENCRYPTED_SUFFIX;
        }
        // This strips the wrapper, so "ENC(abc)" becomes "abc".
        String cipherText = content.substring(ENCRYPTED_PREFIX.length(), content.length() - ENCRYPTED_SUFFIX.length());
        if (!useDecryptCache) {
            return crypt(mode, key, cipherText, false);
        }
        // The mode and key are part of the cache key, so a change of either never reuses an
        // earlier plaintext. Entries are never evicted.
        return DECRYPT_CACHE.computeIfAbsent(mode + ":" + key + ":" + cipherText, k -> crypt(mode, key, cipherText, false));
    }

    private static boolean isEncrypted(String content) {
        // "ENC()" counts as encrypted, with an empty ciphertext.
        return content.startsWith(ENCRYPTED_PREFIX) && content.endsWith(ENCRYPTED_SUFFIX);
    }

    private static ConfigCenterSecretModeEnum getSecretMode() {
        // The volatile field is read once, so a concurrent setSecretMode cannot change the mode
        // partway through this method.
        ConfigCenterSecretModeEnum mode = secretMode;
        if (mode == null) {
            mode = ConfigCenterSecretModeEnum.getMode(ConfigCenterAdapterConfig.getConfig().getSecretMode());
        }
        // An unrecognized configured mode falls back to MODE1.
        return mode == null ? ConfigCenterSecretModeEnum.MODE1 : mode;
    }

    private static synchronized String crypt(ConfigCenterSecretModeEnum mode, String key, String content, boolean encrypt) {
        EncryptStrategy strategy = STRATEGIES.get(mode);
        // A strategy is re-initialized only on a key change, so calls that alternate between two
        // keys re-initialize it every time.
        if (!Objects.equals(key, INIT_KEYS.get(mode))) {
            strategy.init(key);
            INIT_KEYS.put(mode, key);
        }
        return encrypt ? strategy.encrypt(content) : strategy.decrypt(content);
    }
}
