/*
 * Declares the operations every registry backend supplies: listing service ids for a service type,
 * listing instances either for one service id or for a whole type, and registering, deregistering
 * and renewing a single instance.
 */
package com.zalmevel.framework.registrycenter.sdk.inner.adapter;

import com.zalmevel.framework.registrycenter.sdk.client.Instance;
import com.zalmevel.framework.registrycenter.sdk.client.ServiceType;

import java.util.List;

/**
 * 注册中心适配器：每种注册中心一个实现，类名为 &lt;本包&gt;.&lt;类型&gt;.&lt;首字母大写的类型&gt;RegistryCenterAdapter
 */
public interface RegistryCenterAdapter {

    List<String> getServices(ServiceType serviceType);

    List<Instance> getInstances(String serviceId);

    List<Instance> getInstances(ServiceType serviceType);

    void registerInstance(Instance instance);

    void deregisterInstance(Instance instance);

    /**
     * 心跳：续约已登记的实例
     */
    void sendBeat(Instance instance);
}
