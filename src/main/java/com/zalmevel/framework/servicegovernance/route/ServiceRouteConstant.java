/*
 * Defines the property names under the weaver.common.serviceroute prefix that ServiceRouteClient
 * reads, plus separator and dimension-name strings. Names are built by joining parts with ".", so
 * ENABLE is "weaver.common.serviceroute.enable".
 */
package com.zalmevel.framework.servicegovernance.route;

/**
 * 常量
 *
 */
public class ServiceRouteConstant {
    public static final String WEAVER_COMMON_SERVICEROUTE_PREFIX = "weaver.common.serviceroute";
    public static final String SEPARATOR = ".";

    public static final String ENABLE = WEAVER_COMMON_SERVICEROUTE_PREFIX + SEPARATOR + "enable";

    public static final  String LOG = WEAVER_COMMON_SERVICEROUTE_PREFIX + SEPARATOR + "log";

    public static final String HTTP_ENABLE = WEAVER_COMMON_SERVICEROUTE_PREFIX + SEPARATOR + "httpEnable";

    public static final String MQ_ENABLE = WEAVER_COMMON_SERVICEROUTE_PREFIX + SEPARATOR + "mqEnable";

    public static final String MQ_LOG = WEAVER_COMMON_SERVICEROUTE_PREFIX + SEPARATOR + "mqLog";

    /**配置normal节点*/
    public static final String NORMAL = WEAVER_COMMON_SERVICEROUTE_PREFIX + SEPARATOR + "normal";

    public static final String NORMAL_INCLUSION_RULES = NORMAL + SEPARATOR + "inclusionRules";

    public static final String NORMAL_EXCLUSION_RULES = NORMAL + SEPARATOR + "exclusionRules";

    /**
     * ServiceRouteClient.buildMap uses this as a prefix, and full keys carry a bracketed suffix,
     * such as "weaver.common.serviceroute.normal.exclusionRuleMap[svc]". It does not match the
     * exclusionRules key, which differs at the letter after "exclusionRule".
     */
    public static final String NORMAL_EXCLUSION_RULE_MAP = NORMAL + SEPARATOR + "exclusionRuleMap";

    /**配置gray节点*/
    public static final String GRAY = WEAVER_COMMON_SERVICEROUTE_PREFIX + SEPARATOR + "gray";

    /**
     * The prefix for gray rule entries. GRAY_HTTP_HEADERS sits under the same node but is a
     * separate prefix, so neither collects the other's keys.
     */
    public static final String GRAY_RULES = GRAY + SEPARATOR + "rules";

    public static final String GRAY_HTTP_HEADERS = GRAY + SEPARATOR + "httpHeaders";

    public static final String GRAY_DIM_SEPARATOR = "&";

    public static final String GRAY_DIM_KV_SEPARATOR = ">";

    /**配置mqGray节点*/
    public static final String MQ_GRAY = WEAVER_COMMON_SERVICEROUTE_PREFIX + SEPARATOR + "mqGray";

    /**
     * MQ gray rules are kept in a different map from the HTTP gray rules, yet their separator
     * constants have the same "&" and ">" values.
     */
    public static final String MQ_GRAY_RULES = MQ_GRAY + SEPARATOR + "rules";

    public static final String MQ_GRAY_DIM_SEPARATOR = "&";

    public static final String MQ_GRAY_DIM_KV_SEPARATOR = ">";

    /**灰度key定义*/
    public static final String GRAY_DIM_CLIENT_IP = "clientIp";

    public static final String GRAY_DIM_DIM_CONSUMER_IP = "consumerIp";

    public static final String GRAY_DIM_USER_IP = "userId";

    public static final String GRAY_DIM_TENANT_IP = "tenantId";

    public static final String GRAY_DIM_CONSUMER = "consumer";

    public static final String GRAY_DIM_PROVIDER = "provider";

    public static final String GRAY_DIM_PATH = "path";

    public static final String GRAY_DIM_SENDER_IP = "senderIp";
}
