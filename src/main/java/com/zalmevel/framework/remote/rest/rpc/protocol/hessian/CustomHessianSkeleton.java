package com.zalmevel.framework.remote.rest.rpc.protocol.hessian;

import com.caucho.hessian.server.HessianSkeleton;

/**
 * 发布的 rest rpc 服务的 hessian 服务端: 按接口 type 把请求分派到服务 bean
 */
public class CustomHessianSkeleton extends HessianSkeleton {

    public CustomHessianSkeleton(Object service, Class<?> type) {
        super(service, type);
    }
}
