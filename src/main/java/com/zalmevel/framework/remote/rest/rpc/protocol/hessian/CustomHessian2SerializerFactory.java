/*
 * Hessian2 serializer factory kept as one shared static instance. Client and server code that both
 * call getInstance use the same factory object.
 */
package com.zalmevel.framework.remote.rest.rpc.protocol.hessian;

import org.apache.dubbo.serialize.hessian.Hessian2SerializerFactory;

/**
 * rest rpc 的 hessian 序列化工厂(带 Java8 时间类型), 客户端与服务端共用一个实例
 */
public class CustomHessian2SerializerFactory extends Hessian2SerializerFactory {

    private static final CustomHessian2SerializerFactory INSTANCE = new CustomHessian2SerializerFactory();

    public static CustomHessian2SerializerFactory getInstance() {
        return INSTANCE;
    }
}
