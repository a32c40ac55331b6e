/*
 * Binds a free-form string-to-string route map from weaver.service-path-ext.
 */
package com.zalmevel.framework.remote.properties;

import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 自定义path
 */
@ConfigurationProperties(prefix = ServicePathProperties.PREFIX)
@Data
public class ServicePathProperties {
    /**
     * The route map has no initializer, so it stays null when no entries are configured.
     */
    public static final String PREFIX = "weaver.service-path-ext";

    /**
     * 自定义路由 K-V 形式
     */
    private Map<String, String> route;

}
