/*
 * Dubbo cluster extension whose doJoin builds a CustomFailoverClusterInvoker for each provider
 * directory it is given.
 */
package com.zalmevel.framework.remote.dubbo.ext.cluster;

import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.Directory;
import org.apache.dubbo.rpc.cluster.support.AbstractClusterInvoker;
import org.apache.dubbo.rpc.cluster.support.wrapper.AbstractCluster;

public class CustomFailoverCluster  extends AbstractCluster {
    /**
     * Extension name under which this cluster is selected, e.g. cluster="customfailover".
     */
    public final static String NAME = "customfailover";

    @Override
    public <T> AbstractClusterInvoker<T> doJoin(Directory<T> directory) throws RpcException {
        return new CustomFailoverClusterInvoker<>(directory);
    }
}
