/*
 * Asks the metadata service which provider applications serve a consumer's interface path, group
 * and version.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.addresslistener;

import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.dubbo.common.URL;
import org.springframework.util.CollectionUtils;

public class AddressListenerAdapterUtils {

    public static Set<String> getSubscribeService(URL consumerUrl) {
        String path = consumerUrl.getPath();
        String group = consumerUrl.getParameter("group");
        String version = consumerUrl.getParameter("version");

        List<String> serviceNames = MetadataDubboClient.listServiceNameOfProvider(path, group, version);
        if (CollectionUtils.isEmpty(serviceNames)) {
            // No names yields the shared immutable empty set; otherwise a new set without
            // duplicates is returned, so callers can use its size directly.
            return Collections.EMPTY_SET;
        }

        return new HashSet<>(serviceNames);
    }
}
