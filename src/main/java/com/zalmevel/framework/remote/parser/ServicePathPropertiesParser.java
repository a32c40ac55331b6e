/*
 * Turns the service-path properties, a map from service name to paths, into data stored under EXT
 * in the shared PathServiceRelation. Each entry becomes a ServicePathDto with order 0.
 * convertServicePathRelation wraps these into the per-service map that replaces the EXT entry.
 */
package com.zalmevel.framework.remote.parser;

import com.zalmevel.framework.remote.entity.ServicePathDto;
import com.zalmevel.framework.remote.enums.PathServiceConfigType;
import com.zalmevel.framework.remote.properties.ServicePathProperties;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ServicePathPropertiesParser extends AbstractPropertiesParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServicePathPropertiesParser.class);

    public static final String NAME = "servicePathPropertiesParser";

    private ServicePathProperties servicePathProperties;

    private PathServiceRelation pathServiceRelation;


    public ServicePathPropertiesParser(ServicePathProperties servicePathProperties, PathServiceRelation pathServiceRelation) {
        this.servicePathProperties = servicePathProperties;
        this.pathServiceRelation = pathServiceRelation;
    }


    /**
     * 转化后的映射关系
     */
    @Override
    protected Map<String, Object> doParseProperties() {
        // Missing or empty properties return early and leave any earlier EXT map stored.
        if (null == servicePathProperties || CollectionUtils.isEmpty(servicePathProperties.getRoute())) {
            return null;
        }
        List<ServicePathDto> servicePaths = servicePathProperties.getRoute().entrySet().stream()
                .map(entry -> new ServicePathDto(entry.getKey(), entry.getValue(), 0))
                .collect(Collectors.toList());
        pathServiceRelation.buildPathServiceData(convertServicePathRelation(servicePaths), PathServiceConfigType.EXT);
        return null;
    }


}
