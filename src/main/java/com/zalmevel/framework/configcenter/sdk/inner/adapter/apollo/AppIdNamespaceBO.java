/*
 * Plain Lombok value holder pairing an Apollo app id with a namespace.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.apollo;

import lombok.Data;

/**
 * dataId对应的apollo appId和命名空间
 */
@Data
public class AppIdNamespaceBO {
    private String appId;
    private String namespace;
}
