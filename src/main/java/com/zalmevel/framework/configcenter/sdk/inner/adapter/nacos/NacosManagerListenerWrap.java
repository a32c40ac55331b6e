/*
 * Pairs a change listener with its dataId and the last content delivered to it; the adapter's
 * Nacos callback compares and updates lastContent to skip repeated pushes.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.nacos;

import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterDataChangeListener;
import lombok.Data;

@Data
public class NacosManagerListenerWrap {
    private String dataId;
    final ConfigCenterDataChangeListener configCenterDataChangeListener;
    private String lastContent;

    public NacosManagerListenerWrap(String dataId, ConfigCenterDataChangeListener configCenterDataChangeListener) {
        this.dataId = dataId;
        this.configCenterDataChangeListener = configCenterDataChangeListener;
    }
}
