/*
 * A request still in flight, with its type and path. Lombok generates the accessors, equals,
 * hashCode, toString and a (type, path) constructor.
 */
package com.zalmevel.framework.shutdown;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 一个处理中的请求：类型（http/dubbo）与路径（请求地址或接口名）
 */
@Data
@AllArgsConstructor
public class ServiceRequestInfo {

    private String type;

    private String path;
}
