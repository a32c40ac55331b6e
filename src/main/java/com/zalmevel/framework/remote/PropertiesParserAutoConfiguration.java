/*
 * Registers one path-service relation bean and three parsers, for gateway, service-path and custom
 * gateway-route properties, each bound from its own properties class. Every parser is handed the
 * same relation object, because the inner pathServiceRelationManage() calls go through the
 * configuration proxy and return the one singleton. RestAutoConfiguration later picks these
 * parsers up by type to rerun them after configuration changes.
 */
package com.zalmevel.framework.remote;

import com.zalmevel.framework.remote.parser.CustomGateWayRoutePropertiesParser;
import com.zalmevel.framework.remote.parser.GateWayPropertiesParser;
import com.zalmevel.framework.remote.parser.PathServiceRelation;
import com.zalmevel.framework.remote.parser.PathServiceRelationManage;
import com.zalmevel.framework.remote.parser.ServicePathPropertiesParser;
import com.zalmevel.framework.remote.properties.CustomGateRouteWayProperties;
import com.zalmevel.framework.remote.properties.GateWayProperties;
import com.zalmevel.framework.remote.properties.ServicePathProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({ ServicePathProperties.class, GateWayProperties.class,
        CustomGateRouteWayProperties.class })
public class PropertiesParserAutoConfiguration {

    // Exposed under the interface type PathServiceRelation; the parsers get it by a direct method
    // call rather than by autowiring.
    @Bean
    public PathServiceRelation pathServiceRelationManage() {
        return new PathServiceRelationManage();
    }

    @Bean
    public GateWayPropertiesParser gateWayPropertiesParser(GateWayProperties gateWayProperties) {
        // The properties object arrives as a parameter, already bound because this class enables
        // GateWayProperties above.
        return new GateWayPropertiesParser(gateWayProperties, pathServiceRelationManage());
    }

    @Bean
    public ServicePathPropertiesParser servicePathPropertiesParser(ServicePathProperties servicePathProperties) {
        return new ServicePathPropertiesParser(servicePathProperties, pathServiceRelationManage());
    }

    @Bean
    public CustomGateWayRoutePropertiesParser customGateRouteWayPropertiesParser(
            CustomGateRouteWayProperties customGateRouteWayProperties) {
        return new CustomGateWayRoutePropertiesParser(customGateRouteWayProperties, pathServiceRelationManage());
    }

}
