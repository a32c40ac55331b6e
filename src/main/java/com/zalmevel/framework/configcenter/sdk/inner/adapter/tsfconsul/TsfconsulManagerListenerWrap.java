/*
 * Binds a dataId to its change listener. Lombok @Data builds equals and hashCode from both fields,
 * so a wrap is identified by the pair.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.tsfconsul;

import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterDataChangeListener;
import lombok.Data;

/**
 * dataId与其监听器（TsfconsulUtil.getListeners），equals覆盖两项，重复添加只保留一个
 */
@Data
public class TsfconsulManagerListenerWrap {
    private String dataId;
    final ConfigCenterDataChangeListener configCenterDataChangeListener;

    public TsfconsulManagerListenerWrap(String dataId, ConfigCenterDataChangeListener configCenterDataChangeListener) {
        this.dataId = dataId;
        this.configCenterDataChangeListener = configCenterDataChangeListener;
    }
}
