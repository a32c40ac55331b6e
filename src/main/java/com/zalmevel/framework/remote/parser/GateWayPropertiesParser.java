package com.zalmevel.framework.remote.parser;

import com.google.common.collect.Lists;
import com.zalmevel.framework.remote.entity.ServicePathDto;
import com.zalmevel.framework.remote.enums.PathServiceConfigType;
import com.zalmevel.framework.remote.properties.GateWayProperties;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * @description: rest网关配置解析对象
 */
public class GateWayPropertiesParser extends AbstractPropertiesParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(GateWayPropertiesParser.class);

    public static final String NAME = "gateWayPropertiesParser";

    private GateWayProperties gateWayProperties;

    private PathServiceRelation pathServiceRelation;

    private static final String GATEWAY_URI_PROTOCOL = "lb://";


    public GateWayPropertiesParser(GateWayProperties gateWayProperties, PathServiceRelation pathServiceRelation) {
        this.gateWayProperties = gateWayProperties;
        this.pathServiceRelation = pathServiceRelation;
    }

    /**
     * 转化后的映射关系
     */
    @Override
    protected Map<String, Object> doParseProperties() {
        // Empty configuration is logged as an error and returns before pathServiceRelation is
        // called, which leaves any earlier GATE_WAY map stored.
        if (null == gateWayProperties || CollectionUtils.isEmpty(gateWayProperties.getRoutes())) {
            LOGGER.error("Rest GateWayPropertiesParser configuration is empty");
            return null;
        }
        List<ServicePathDto> list = Lists.newArrayList();
        for (GateWayProperties.ConfigItem route : gateWayProperties.getRoutes()) {
            if (CollectionUtils.isEmpty(route.getPredicates()) || StringUtils.isBlank(route.getId()))
                continue;
            for (String item : route.getPredicates()) {
                int index = item.indexOf("=");
                if (index == -1) {
                    // A predicate without '=' is logged at warn level and skipped, and the route's
                    // other predicates are still read.
                    LOGGER.warn("the gateway predicates path is invalid {}", item);
                    continue;
                }
                // replace acts on every occurrence, so "Path=/api/a,/api/b" gives
                // "/sapi/a,/sapi/b". A predicate that ends in '=' adds an empty path.
                String path = item.substring(index + 1);
                if (StringUtils.isNotEmpty(path)) {
                    path = path.replace("/api", "/sapi");
                }
                list.add(new ServicePathDto(subUri(route.getUri()), path, route.getOrder()));
            }

        }
        pathServiceRelation.buildPathServiceData(convertServicePathRelation(list), PathServiceConfigType.GATE_WAY);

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
