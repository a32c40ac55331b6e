package com.zalmevel.framework.remote.ribbon.balancer.rule;

import com.zalmevel.framework.remote.ribbon.balancer.IRule;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.cloud.client.ServiceInstance;

/**
 * 随机
 */
public class RandomRule extends AbstractBalancerRule implements IRule {

    /**
     * choose one server from the list, a fixed server first if present
     *
     * @return choosen Server object
     */
    @Override
    public ServiceInstance choose(List<ServiceInstance> serviceList) {

        // A fixed instance always wins over random selection.
        ServiceInstance firstServer = super.fixedInstance(serviceList);
        if (null != firstServer) {
            return firstServer;
        }

        // nextInt throws IllegalArgumentException on an empty list, because the bound must be
        // positive.
        int index = ThreadLocalRandom.current().nextInt(serviceList.size());
        return serviceList.get(index);
    }
}
