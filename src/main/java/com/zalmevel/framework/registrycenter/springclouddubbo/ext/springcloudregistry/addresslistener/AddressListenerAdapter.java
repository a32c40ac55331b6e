/*
 * Contract for rebuilding a consumer's provider address list; both defaults return Dubbo's
 * original addresses.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.addresslistener;

import java.util.List;

import org.apache.dubbo.common.URL;
import org.springframework.util.CollectionUtils;

public interface AddressListenerAdapter {

    String PROTOCOL = "dubbo";

    /**
     * Returns the very same addresses reference for an empty or null exportURLs, which
     * AllAddressListenerAdapter tests by identity.
     */
    default List<URL> getExportURLs(List<URL> addresses, List<URL> exportURLs) {
        if (CollectionUtils.isEmpty(exportURLs)) {
            return addresses;
        }

        return exportURLs;
    }

    default List<URL> getExportURLs(List<URL> addresses, URL consumerUrl) {
        return addresses;
    }


}
