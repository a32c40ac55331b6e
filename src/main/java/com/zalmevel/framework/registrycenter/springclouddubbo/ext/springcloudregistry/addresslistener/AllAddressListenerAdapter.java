/*
 * Adapter that prefers remote metadata, falls back to the local lookup, and finally falls back to
 * Dubbo's own addresses.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.addresslistener;

import java.util.Collections;
import java.util.List;

import org.apache.dubbo.common.URL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class AllAddressListenerAdapter implements AddressListenerAdapter {

    private static final Logger log = LoggerFactory.getLogger(AllAddressListenerAdapter.class);

    @Override
    public List<URL> getExportURLs(List<URL> addresses, URL consumerUrl) {
        List<URL> exportURLs = buildExportURLs(addresses, consumerUrl);

        return getExportURLs(addresses, exportURLs);
    }

    private List<URL> buildExportURLs(List<URL> addresses, URL consumerUrl) {
        AddressListenerAdapter remote = AddressListenerAdapterFactory.getAdapterInstance("remote");
        if (remote != null) {
            List<URL> exportURLs = remote.getExportURLs(addresses, consumerUrl);
            // Identity with addresses means the remote adapter found nothing and returned its
            // fallback, so local is asked. Example: no instance carries a dubbos entry, remote
            // returns addresses, and the local result is used.
            if (CollectionUtils.isEmpty(exportURLs) || exportURLs == addresses) {
                AddressListenerAdapter local = AddressListenerAdapterFactory.getAdapterInstance("local");
                return local.getExportURLs(addresses, consumerUrl);
            }

            return exportURLs;
        }

        // The empty list makes the default getExportURLs return the original addresses.
        return Collections.EMPTY_LIST;
    }


}
