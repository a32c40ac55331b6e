/*
 * Implements EncryptStrategy with Jasypt password-based encryption (PBEWithMD5AndDES). init builds
 * a fresh encryptor configured with the secret and swaps it into the static field, so the newest
 * init applies to every instance.
 */
package com.zalmevel.framework.configcenter.sdk.inner.util.encrypt;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.EnvironmentStringPBEConfig;

public class JasyptEncryptStrategy implements EncryptStrategy {

    /**
     * Until init runs, this encryptor has no password, and Jasypt refuses to encrypt or decrypt
     * without one.
     */
    private static StandardPBEStringEncryptor ENCRYPTOR = new StandardPBEStringEncryptor();

    @Override
    public void init(String secretKey) {
        EnvironmentStringPBEConfig config = new EnvironmentStringPBEConfig();
        config.setPassword(secretKey);
        config.setAlgorithm("PBEWithMD5AndDES");
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setConfig(config);
        ENCRYPTOR = encryptor;
    }

    @Override
    public String encrypt(String content) {
        return ENCRYPTOR.encrypt(content);
    }

    @Override
    public String decrypt(String content) {
        return ENCRYPTOR.decrypt(content);
    }


}
