package com.zalmevel.framework.remote.parser;

import com.google.common.collect.Lists;
import com.zalmevel.framework.remote.entity.ServicePathDto;
import com.zalmevel.framework.remote.enums.PathServiceConfigType;
import com.zalmevel.framework.remote.properties.CustomGateRouteWayProperties;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * @description: 自定义网关
 */
public class CustomGateWayRoutePropertiesParser extends AbstractPropertiesParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomGateWayRoutePropertiesParser.class);

    public static final String NAME = "customGateWayRoutePropertiesParser";

    private CustomGateRouteWayProperties gateWayProperties;

    private PathServiceRelation pathServiceRelation;

    private static final String GATEWAY_URI_PROTOCOL = "lb://";


    public CustomGateWayRoutePropertiesParser(CustomGateRouteWayProperties gateWayProperties, PathServiceRelation pathServiceRelation) {
        this.gateWayProperties = gateWayProperties;
        this.pathServiceRelation = pathServiceRelation;
    }


    @Override
    protected Map<String, Object> doParseProperties() {
        // With no properties or no routes it returns before calling pathServiceRelation, so any
        // map stored earlier for this type stays in place; nothing is logged.
        if (null == gateWayProperties || CollectionUtils.isEmpty(gateWayProperties.getRoutes())) {
            return null;
        }
        List<ServicePathDto> list = Lists.newArrayList();
        for (CustomGateRouteWayProperties.ConfigItem route : gateWayProperties.getRoutes().values()) {
            if (CollectionUtils.isEmpty(route.getPredicates()) || StringUtils.isBlank(route.getId()))
                continue;
            for (String item : route.getPredicates()) {
                int index = item.indexOf("=");
                if (index == -1) {
                    LOGGER.error("The custom gateway predicates path is invalid {}", item);
                    // A predicate without '=' is logged as an error and skipped, and the route's
                    // other predicates are still read.
                    continue;
                }
                String path = item.substring(index + 1);
                if (StringUtils.isNotEmpty(path)) {
                    path = path.replace("/api", "/sapi");
                }
                list.add(new ServicePathDto(subUri(route.getUri()), path, route.getOrder()));
            }

        }
        pathServiceRelation.buildPathServiceData(convertServicePathRelation(list), PathServiceConfigType.GATE_WAY_ROUTE);

        return null;
    }

    /**
     * 剪切uri
     *
     * @param uri
     * @return
     */
    private String subUri(String uri) {
        return StringUtils.substringAfter(uri, GATEWAY_URI_PROTOCOL).trim();
    }
}
