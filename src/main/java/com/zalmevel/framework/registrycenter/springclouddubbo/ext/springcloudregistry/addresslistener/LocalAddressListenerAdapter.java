/*
 * Adapter that builds provider URLs through ServiceManageUtil from shared metadata lookups, and
 * returns the original addresses when it builds none.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.addresslistener;

import com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.ServiceManageUtil;

import java.util.List;
import java.util.Set;

import org.apache.dubbo.common.URL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalAddressListenerAdapter implements AddressListenerAdapter {

    private static final Logger log = LoggerFactory.getLogger(LocalAddressListenerAdapter.class);

    @Override
    public List<URL> getExportURLs(List<URL> addresses, URL consumerUrl) {
        // Each call queries metadata and the registry center again; nothing is cached here.
        Set<String> serviceNames = ServiceManageUtil.getServiceNames(consumerUrl);
        List<URL> exportUrls = ServiceManageUtil.getExportedURLs(consumerUrl, serviceNames);

        return getExportURLs(addresses, exportUrls);
    }
}
