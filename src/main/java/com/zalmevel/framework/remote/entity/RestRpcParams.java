/*
 * Extends RpcParams with group, version, REST arguments and parameter type class names; the
 * resolved Method and bean are transient.
 */
package com.zalmevel.framework.remote.entity;

import java.lang.reflect.Method;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RestRpcParams extends RpcParams {
    private String group;

    private String version;

    /**
     * 传给provider的调用参数
     */
    private Object[] restArguments;

    // 参数类型的类名
    private String[] restParameterTypes;

    /**
     * Being transient, Java serialization skips this field, so it is null after deserialization.
     */
    private transient Method method;

    /**
     * 提供服务的bean，不参与序列化
     */
    private transient Object bean;

}
