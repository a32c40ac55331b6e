/*
 * Implements EncryptStrategy with SM4 in ECB mode and PKCS5 padding, supplied by Bouncy Castle.
 * init registers the provider and builds the key and two ciphers from the secret's UTF-8 bytes,
 * then encrypt and decrypt reuse them, using Base64 as the text form of the ciphertext. All state
 * is static, so init must precede use, and the latest init on any instance wins.
 */
package com.zalmevel.framework.configcenter.sdk.inner.util.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;
import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 国密加解密
 */
public class Sm4EncryptStrategy implements EncryptStrategy {

    private static final Logger log = LoggerFactory.getLogger(Sm4EncryptStrategy.class);
    /**
     * 执行加解密的SecretKey
     */
    private static SecretKey SECRET_KEY_INSTANCE;

    /**
     * 加密操作的Cipher
     */
    private static Cipher ENCRYPT_CIPHER_INSTANCE;

    /**
     * 解密操作的Cipher
     */
    private static Cipher DECRYPT_CIPHER_INSTANCE;

    /**
     * 算法名称/加密模式/填充方式
     */
    private static final String ALGORITHM_NAME_SM4_ECB_PADDING = "SM4/ECB/PKCS5Padding";

    @SneakyThrows
    @Override
    public void init(String secretKey) {
        try {

            // Makes SM4 resolvable by Cipher.getInstance; addProvider leaves the list unchanged
            // when a provider of the same name is already installed, so repeated init calls add no
            // duplicates.
            Security.addProvider(new BouncyCastleProvider());

            // SM4 keys are 128 bits, so the secret must encode to exactly 16 UTF-8 bytes: 16 ASCII
            // characters work, but 16 characters that include Chinese ones (3 bytes each) make
            // cipher init throw.
            SECRET_KEY_INSTANCE = new SecretKeySpec(getBytes(secretKey), "SM4");
            ENCRYPT_CIPHER_INSTANCE = Cipher.getInstance(ALGORITHM_NAME_SM4_ECB_PADDING);
            // ECB uses no IV, so only the key is passed.
            ENCRYPT_CIPHER_INSTANCE.init(Cipher.ENCRYPT_MODE, SECRET_KEY_INSTANCE);
            DECRYPT_CIPHER_INSTANCE = Cipher.getInstance(ALGORITHM_NAME_SM4_ECB_PADDING);
            DECRYPT_CIPHER_INSTANCE.init(Cipher.DECRYPT_MODE, SECRET_KEY_INSTANCE);
        } catch (Exception exception) {
            log.error("init failed:{}", exception);
            throw exception;
        }
    }

    @SneakyThrows
    @Override
    public String encrypt(String content) {
        byte[] encryptedBytes;
        // Both methods lock on the class, because the shared ciphers are not thread-safe and
        // doFinal resets each one for the next call.
        synchronized (Sm4EncryptStrategy.class) {
            encryptedBytes = ENCRYPT_CIPHER_INSTANCE.doFinal(getBytes(content));
        }
        return Base64.encodeBase64String(encryptedBytes);
    }


    @SneakyThrows
    @Override
    public String decrypt(String content) {
        byte[] decryptedBytes;
        synchronized (Sm4EncryptStrategy.class) {
            // Input must be Base64 text from encrypt with the same secret; otherwise doFinal
            // throws and the exception propagates unchecked.
            decryptedBytes = DECRYPT_CIPHER_INSTANCE.doFinal(Base64.decodeBase64(content));
        }
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }


}
