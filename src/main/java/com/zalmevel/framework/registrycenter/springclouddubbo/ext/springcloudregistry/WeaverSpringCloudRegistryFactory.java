/*
 * Registry factory that hands out one WeaverSpringCloudRegistry shared through a static field,
 * built from the URL of the first createRegistry call; the URLs of later calls are ignored.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.registry.Registry;
import org.apache.dubbo.registry.support.AbstractRegistryFactory;

public class WeaverSpringCloudRegistryFactory extends AbstractRegistryFactory {


    private static WeaverSpringCloudRegistry springCloudRegistry = null;


    @Override
    protected Registry createRegistry(URL url) {
        return initSpringCloudRegistry(url);
    }

    private WeaverSpringCloudRegistry initSpringCloudRegistry(URL url) {
        if (springCloudRegistry == null) {
            springCloudRegistry = new WeaverSpringCloudRegistry(url);
        }
        return springCloudRegistry;
    }

    /**
     * Returns null until createRegistry has run at least once.
     */
    public static WeaverSpringCloudRegistry getSpringCloudRegistry() {
        return springCloudRegistry;
    }
}
