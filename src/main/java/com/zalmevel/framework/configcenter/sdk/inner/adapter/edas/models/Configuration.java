/*
 * Holds one configuration entry as returned inside a response: its id, group, type, description,
 * owning application, content, content MD5 and encrypted data key, all strings, with Lombok
 * generating accessors, equality and toString.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.edas.models;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class Configuration {

    /**
     * 配置描述
     */
    private String Desc;

    /**
     * 配置分组
     */
    private String Group;

    /**
     * 配置类型
     */
    private String Type;

    /**
     * 配置ID
     */
    private String DataId;

    /**
     * 加密数据密钥
     */
    private String EncryptedDataKey;

    /**
     * 配置内容
     */
    private String Content;

    /**
     * 所属应用名称
     */
    private String AppName;

    /**
     * 配置内容的md5
     */
    private String Md5;

}
