/*
 * Binds settings under the prefix weaver.common.serviceroute into one Spring bean: on/off switches
 * for routing, its logging, HTTP and MQ use, plus three nested rule groups. After Spring fills the
 * bean, init publishes it through a static field so code without injection can read it.
 */
package com.zalmevel.framework.servicegovernance.route;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The nested rule objects have no initializer, so normal, gray and mqGray stay null unless some
 * property under their key is set.
 */
@Configuration
@ConfigurationProperties("weaver.common.serviceroute")
@Data
public class ServiceRouteProperties {

    private static Logger logger = LoggerFactory.getLogger(ServiceRouteProperties.class);

    /**
     * Stays null until Spring has built this bean and run init, so static readers must not run
     * earlier.
     */
    static ServiceRouteProperties INSTANCE = null;

    /**
     * 是否打开服务路由
     */
    private boolean enable = false;

    /**
     * 是否打开服务路由相关日志
     */
    private boolean log = false;

    /**
     * 是否在http调用中启用路由规则并支持透传http header
     */
    private boolean httpEnable = false;
    /**
     * 是否在mq调用中启用路由规则并支持透传灰度标记维度
     */
    private boolean mqEnable = false;

    /**
     * 可直接加载的路由规则
     */
    private ServiceRouteNormalRule normal;

    /**
     * 动态路由规则
     */
    private ServiceRouteGrayRule gray;

    /**
     * mq动态路由规则
     */
    private MqServiceRouteGrayRule mqGray;

    @PostConstruct
    private void init() {
        // Stores the bound instance for static access.
        INSTANCE = this;
    }

    /**
     * The defaults are empty collections, so unconfigured rules read as empty rather than null.
     */
    @Data
    public static class ServiceRouteNormalRule {

        // 包含规则：优先使用A规则，不可用时候再使用B规则,如果没有配置则使用B规则
        private Set<String> inclusionRules = Collections.emptySet();


        // 排除规则：在节点ip列表中排除，如果没有配置则用所有注册的实例
        private Set<String> exclusionRules = Collections.emptySet();


        // 细化的精准规则 {"service":[ip列表]} 例如：{"fileStream-v017_instance3":[10.32.56.33]}
        private Map<String, String> exclusionRuleMap = Collections.emptyMap();
    }

    /**
     * A LinkedHashMap keeps the rule keys in the order they were bound.
     */
    @Data
    public static class ServiceRouteGrayRule {
        /**
         * 动态规则列表
         * {"key1":["value1","value2"], "key2":["","null"]}
         */
        private LinkedHashMap<String,Set<String>> rules = new LinkedHashMap<>(0);

        /**
         * 规则组成时维度分隔符
         */
        private String dimSeparator = "&";

        /**
         * 规则组成时维度kv链接符
         */
        private String dimKvSeparator = ">";

        /**
         * 透传的http header
         */
        private Map<String,String> httpHeaders = Collections.emptyMap();
    }

    /**
     * Holds the same fields as the HTTP gray rule, minus the passed-through headers.
     */
    @Data
    public static class MqServiceRouteGrayRule {

        /**
         * 动态规则列表
         * {"key1":["value1","value2"], "key2":["","null"]}
         */
        private LinkedHashMap<String, Set<String>> rules = new LinkedHashMap<>(0);

        /**
         * 规则组成时维度分隔符
         */
        private String dimSeparator = "&";

        /**
         * 规则组成时维度kv链接符
         */
        private String dimKvSeparator = ">";
    }
}
