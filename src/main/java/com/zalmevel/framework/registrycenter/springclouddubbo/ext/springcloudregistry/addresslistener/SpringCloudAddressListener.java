/*
 * Dubbo address listener that can replace a consumer's notified provider addresses with ones
 * rebuilt by the configured adapter. It rewrites only when the register mode is neither none nor
 * interface, the list is non-empty, and at least two provider applications serve the interface. In
 * every other case, and on any exception, the addresses are returned unchanged.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.addresslistener;

import com.zalmevel.framework.common.constant.RegisterMode;

import java.util.List;
import java.util.Set;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.registry.AddressListener;
import org.apache.dubbo.rpc.cluster.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

@Activate
public class SpringCloudAddressListener implements AddressListener {


    private static final Logger log = LoggerFactory.getLogger(SpringCloudAddressListener.class);

    @Override
    public List<URL> notify(List<URL> addresses, URL consumerUrl, Directory registryDirectory) {
        if (RegisterMode.isNone() || RegisterMode.isInterface()) {
            return addresses;
        }

        if (CollectionUtils.isEmpty(addresses)) {
            return addresses;
        }

        Set<String> subscribeService = AddressListenerAdapterUtils.getSubscribeService(consumerUrl);
        // Example: a single provider application gives a set of size 1, so Dubbo's list is kept as
        // it is.
        if (subscribeService.size() < 2) {
            return addresses;
        }

        try {
            AddressListenerAdapter addressListenerAdapter = AddressListenerAdapterFactory.getAdapterInstance();
            if (addressListenerAdapter == null) {
                return addresses;
            }
            // Errors from the adapter lookup or reflection are caught below and leave the
            // addresses unchanged.
            return addressListenerAdapter.getExportURLs(addresses, consumerUrl);

        } catch (Exception e) {
            log.error("", e);
        }
        return addresses;
    }
}
