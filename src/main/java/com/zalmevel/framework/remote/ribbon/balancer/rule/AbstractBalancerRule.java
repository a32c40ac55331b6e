/*
 * Gives balancer rules a shared lookup for a pinned instance, which subclasses return ahead of
 * their own choice.
 */
package com.zalmevel.framework.remote.ribbon.balancer.rule;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.util.CollectionUtils;

abstract class AbstractBalancerRule {

    protected ServiceInstance fixedInstance(List<ServiceInstance> serviceList) {
        return serviceList.stream().filter(ser -> {
            // Picks the first instance whose metadata has a non-empty "fixed" value; null if none
            // does or the list is empty.
            if (!CollectionUtils.isEmpty(ser.getMetadata()) && StringUtils.isNotEmpty(ser.getMetadata().get("fixed"))) {
                return true;
            } else {
                return false;
            }
        }).findFirst().orElse(null);
    }
}
