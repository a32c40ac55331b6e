/*
 * Contract for storing and looking up the service-to-path map for each PathServiceConfigType:
 * parsers build one map per type, and readers fetch it by the same type.
 */
package com.zalmevel.framework.remote.parser;

import com.zalmevel.framework.remote.entity.ServicePathDto;
import com.zalmevel.framework.remote.enums.PathServiceConfigType;

import java.util.Map;

public interface PathServiceRelation {

    Map<String, ServicePathDto> getPathServiceData(PathServiceConfigType pathServiceConfigType);

    /**
     * 录入配置数据
     *
     * @param pathService
     * @param pathServiceConfigType
     */
    void buildPathServiceData(Map<String, ServicePathDto> pathService, PathServiceConfigType pathServiceConfigType);
}
