/*
 * Spring configuration bean bound to properties under "dubbo.ext". Its enabled flag defaults to
 * true and its log flag defaults to false. Lombok @Data generates the accessors.
 */
package com.zalmevel.framework.log.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * dubbo扩展的配置
 */
@Configuration("dubboExtProperties")
@ConfigurationProperties(prefix = "dubbo.ext")
@Data
public class DubboExtProperties {

    private Boolean enabled = true;
    private boolean log = false;

}
