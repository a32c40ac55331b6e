/*
 * Holds one registered change listener together with its dataId. Lombok's @Data supplies the
 * getters and the equals, over both fields, that addIfAbsent relies on.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.apollo;

import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterDataChangeListener;
import lombok.Data;

@Data
public class ApolloManagerListenerWrap {

    private String dataId;

    final ConfigCenterDataChangeListener configCenterDataChangeListener;

    public ApolloManagerListenerWrap(String dataId, ConfigCenterDataChangeListener configCenterDataChangeListener) {
        this.dataId = dataId;
        this.configCenterDataChangeListener = configCenterDataChangeListener;
    }
}
