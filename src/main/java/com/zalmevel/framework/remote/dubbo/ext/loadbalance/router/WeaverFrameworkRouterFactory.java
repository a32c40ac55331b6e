/*
 * Dubbo router factory, activated with order 206, that returns a new WeaverFrameworkRouter for
 * every URL it is asked for; the router holds no per-URL state.
 */
package com.zalmevel.framework.remote.dubbo.ext.loadbalance.router;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.cluster.Router;
import org.apache.dubbo.rpc.cluster.RouterFactory;

@Activate(order = 206)
public class WeaverFrameworkRouterFactory implements RouterFactory {

    public static final String NAME = "weaver-framework";

    @Override
    public Router getRouter(URL url) {
        return new WeaverFrameworkRouter();
    }
}
