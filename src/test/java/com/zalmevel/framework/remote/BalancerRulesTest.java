/*
 * Checks both balancer rules against three instances on ports 1, 2 and 3, asking each rule a
 * hundred times and comparing the set of ports it picked. With two plain instances, both ports
 * must come up. Once the instance whose metadata carries "fixed" is in the list, port 3 must be
 * the only answer, wherever it sits in the list.
 */
package com.zalmevel.framework.remote;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalmevel.framework.remote.ribbon.balancer.IRule;
import com.zalmevel.framework.remote.ribbon.balancer.rule.RandomRule;
import com.zalmevel.framework.remote.ribbon.balancer.rule.RoundRobinRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;

/**
 * The balancer rules (006 ribbon/balancer/rule): both spread calls over the instances, and an instance marked
 * "fixed" (a discovery address written ip:port[fixed]) takes every call. RoundRobinRule also runs in
 * RemoteMonomerJobsTest, as the program's default rule.
 */
class BalancerRulesTest {

    private final ServiceInstance a = instance(1, Collections.emptyMap());

    private final ServiceInstance b = instance(2, Collections.emptyMap());

    /**
     * Only the metadata entry marks this instance; the assertions recognise it by its port, 3.
     */
    private final ServiceInstance fixed = instance(3, Collections.singletonMap("fixed", "fixed"));

    @Test
    void rulesSpreadCallsAndAFixedInstanceTakesThemAll() {
        for (IRule rule : Arrays.<IRule>asList(new RandomRule(), new RoundRobinRule())) {
            assertThat(ports(rule, Arrays.asList(a, b))).containsExactlyInAnyOrder(1, 2);
            // The fixed instance sits in the middle, so the check does not depend on it being
            // first or last.
            assertThat(ports(rule, Arrays.asList(a, fixed, b))).containsExactly(3);
        }
    }

    private static Set<Integer> ports(IRule rule, List<ServiceInstance> instances) {
        // Collecting into a set drops repeats, so only which ports were chosen counts, not how
        // often or in what order.
        return IntStream.range(0, 100).mapToObj(i -> rule.choose(instances).getPort()).collect(Collectors.toSet());
    }

    private static ServiceInstance instance(int port, java.util.Map<String, String> metadata) {
        // The port doubles as the id suffix ("i1", "i2", "i3"); all three share the service id and
        // loopback host and are not secure.
        return new DefaultServiceInstance("i" + port, "svc", "127.0.0.1", port, false, metadata);
    }
}
