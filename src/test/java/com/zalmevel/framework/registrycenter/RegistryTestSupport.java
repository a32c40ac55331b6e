package com.zalmevel.framework.registrycenter;

import com.zalmevel.framework.registrycenter.sdk.client.Instance;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Test helpers of the registry tests.
 */
final class RegistryTestSupport {

    private RegistryTestSupport() {
    }

    /**
     * An instance with its Dubbo port (the same port) and a metadata entry zone=z1.
     */
    static Instance instance(String serviceId, String ip, int port) {
        Instance instance = new Instance();
        instance.setServiceId(serviceId);
        instance.setIp(ip);
        instance.setPort(port);
        instance.addMetadata("dubbo.protocols.dubbo.port", String.valueOf(port));
        instance.addMetadata("zone", "z1");
        return instance;
    }

    static List<Integer> ports(List<Instance> instances) {
        return instances.stream().map(Instance::getPort).collect(Collectors.toList());
    }

    /**
     * Calls until the answer is done (a throw counts as not yet), for views that refresh in the background.
     */
    static <T> T until(Callable<T> call, Predicate<T> done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        Object last;
        do {
            try {
                T value = call.call();
                if (done.test(value)) {
                    return value;
                }
                last = value;
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(300);
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("not done in time, last: " + last);
    }
}
