package com.zalmevel.framework.remote.ribbon.balancer.rule;

import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.ribbon.balancer.IRule;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;

/**
 * 轮询
 */
public class RoundRobinRule extends AbstractBalancerRule implements IRule {

    private static final Logger log = LoggerFactory.getLogger(RoundRobinRule.class);

    /**
     * One counter per rule object, shared by all threads; it holds the last index handed out.
     */
    private AtomicInteger nextServerCyclicCounter = new AtomicInteger(0);

    /**
     * choose one server from the list, a fixed server first if present
     *
     * @return choosen Server object. RemoteException is thrown if the
     * chosen entry is null
     */
    @Override
    public ServiceInstance choose(List<ServiceInstance> serviceList) {

        // A fixed instance always wins, and the counter is not advanced.
        ServiceInstance firstServer = super.fixedInstance(serviceList);
        if (null != firstServer) {
            return firstServer;
        }

        int serverCount = serviceList.size();
        // An empty list makes the modulo zero, so the % throws ArithmeticException.
        int nextServerIndex = incrementAndGetModulo(serverCount);
        ServiceInstance server = serviceList.get(nextServerIndex);
        // Reached only when the list itself holds a null entry.
        if (server == null) {
            Thread.yield();
            throw new RemoteException("No up servers available from load balancer. " +
                    "server list ->[" + serviceList + "]");
        }

        return server;
    }


    /**
     * Lock-free increment of the counter, bounded by the modulo.
     *
     * @param modulo The modulo to bound the value of the counter.
     * @return The next value.
     */
    private int incrementAndGetModulo(int modulo) {
        int current;
        int next;
        do {
            current = this.nextServerCyclicCounter.get();
            // The first call returns 1, not 0: with 3 servers the order is 1, 2, 0, 1. If the list
            // shrinks, the stored value is reduced modulo the new size.
            next = (current + 1) % modulo;
        } while (!nextServerCyclicCounter.compareAndSet(current, next));
        return next;
    }
}
