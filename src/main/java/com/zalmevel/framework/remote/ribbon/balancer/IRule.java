package com.zalmevel.framework.remote.ribbon.balancer;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;

/**
 * {@link com.zalmevel.framework.remote.ribbon.balancer.rule.RoundRobinRule}
 *
 */
public interface IRule {

    /**
     * choose one server from the given server list
     *
     * @return chosen Server object. NULL is returned if none
     * server is available
     */
    ServiceInstance choose(List<ServiceInstance> serverList);


}
