/*
 * Serializable call descriptor carrying the target provider name, attachments, arguments, method
 * and service names and a custom service key. Parameter types, return types and type are
 * transient, so Java serialization skips them and they are null after deserialization.
 */
package com.zalmevel.framework.remote.entity;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RpcParams implements Serializable {
    /**
     * rest 远程调用时消费者指定调用的提供者
     */
    private String targetServiceUniqueName;
    //想传递什么给provider 通过attachment传递
    private Map<String, Object> attachments;

    private Object[] arguments;

    private transient Class<?>[] parameterTypes;

    private String methodName;

    private String serviceName;
    /**
     * 自定义的 service key
     */
    private String protocolServiceKey;

    /**
     * 免于序列化
     */
    private transient Type[] returnTypes;
    private transient Class<?> type;

}
