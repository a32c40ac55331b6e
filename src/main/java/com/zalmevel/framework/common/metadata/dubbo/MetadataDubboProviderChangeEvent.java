/*
 * A Spring application event that carries nothing but its source object.
 */
package com.zalmevel.framework.common.metadata.dubbo;

import org.springframework.context.ApplicationEvent;

public class MetadataDubboProviderChangeEvent extends ApplicationEvent {

    public MetadataDubboProviderChangeEvent(Object source) {
        super(source);
    }
}
