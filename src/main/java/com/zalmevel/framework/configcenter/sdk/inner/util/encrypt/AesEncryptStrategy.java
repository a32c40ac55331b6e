/*
 * Implements EncryptStrategy with AES in CBC mode and PKCS5 padding. init builds one key and two
 * ciphers from the UTF-8 bytes of the secret, then encrypt and decrypt reuse them, using Base64 as
 * the text form of the ciphertext. The key and ciphers are static, so init must run before either
 * call, and a later init on any instance replaces them for all instances.
 */
package com.zalmevel.framework.configcenter.sdk.inner.util.encrypt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;
import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesEncryptStrategy implements EncryptStrategy {

    private static final Logger log = LoggerFactory.getLogger(AesEncryptStrategy.class);

    /**
     * 算法名称/加密模式/填充方式
     */
    private static final String ALGORITHM_NAME_AES_CBC_PADDING = "AES/CBC/PKCS5Padding";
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
     * 初始化方法，密钥同时用作IV
     *
     * @param secretKey
     */
    @SneakyThrows
    @Override
    public void init(String secretKey) {
        try {
            // The secret must encode to exactly 16 bytes, because the same bytes also serve as the
            // 16-byte CBC IV; a 24-byte secret is a valid AES key but makes cipher init throw, and
            // the error is logged and rethrown.
            SECRET_KEY_INSTANCE = new SecretKeySpec(getBytes(secretKey), "AES");
            ENCRYPT_CIPHER_INSTANCE = Cipher.getInstance(ALGORITHM_NAME_AES_CBC_PADDING);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(getBytes(secretKey));
            ENCRYPT_CIPHER_INSTANCE.init(Cipher.ENCRYPT_MODE, SECRET_KEY_INSTANCE, ivParameterSpec);
            DECRYPT_CIPHER_INSTANCE = Cipher.getInstance(ALGORITHM_NAME_AES_CBC_PADDING);
            DECRYPT_CIPHER_INSTANCE.init(Cipher.DECRYPT_MODE, SECRET_KEY_INSTANCE, ivParameterSpec);
        } catch (Exception exception) {
            log.error("init failed:{}", exception);
            throw exception;
        }
    }

    @SneakyThrows
    @Override
    public String encrypt(String content) {
        byte[] encryptedBytes;
        // Cipher objects are not thread-safe, so calls are serialized on the class lock shared by
        // every instance; doFinal resets the cipher to its init state for the next call.
        synchronized (AesEncryptStrategy.class) {
            encryptedBytes = ENCRYPT_CIPHER_INSTANCE.doFinal(getBytes(content));
        }
        return Base64.encodeBase64String(encryptedBytes);
    }


    @SneakyThrows
    @Override
    public String decrypt(String content) {
        byte[] decryptedBytes;
        synchronized (AesEncryptStrategy.class) {
            // Input must be Base64 text from encrypt with the same secret; otherwise doFinal
            // throws, typically a padding error, which propagates unchecked.
            decryptedBytes = DECRYPT_CIPHER_INSTANCE.doFinal(Base64.decodeBase64(content));
        }
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }


}
