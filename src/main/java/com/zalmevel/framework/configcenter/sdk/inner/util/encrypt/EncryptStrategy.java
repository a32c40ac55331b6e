package com.zalmevel.framework.configcenter.sdk.inner.util.encrypt;

import java.nio.charset.StandardCharsets;

/**
 * @Description 加解密接口
 */
public interface EncryptStrategy {

    /**
     * 初始化密钥
     *
     * @param secretKey
     */
    void init(String secretKey);

    /**
     * 加密
     *
     * @param content
     * @return
     */

    String encrypt(String content);

    /**
     * 解密
     *
     * @param content
     * @return
     */
    String decrypt(String content);


    /**
     * 字符串转换成字节数组方法，用于入参是字符串的情况转化成字节数组
     *
     * @param str
     * @return
     */
    default byte[] getBytes(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

}
