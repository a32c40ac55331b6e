/*
 * Keeps one service-to-path map per config type in a ConcurrentHashMap; each build replaces that
 * type's map.
 */
package com.zalmevel.framework.remote.parser;

import com.zalmevel.framework.remote.entity.ServicePathDto;
import com.zalmevel.framework.remote.enums.PathServiceConfigType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 请求地址与服务关联关系
 *
 */
public class PathServiceRelationManage implements PathServiceRelation {

    private final Map<PathServiceConfigType, Map<String, ServicePathDto>> PATH_SERVICE_CONFIG = new ConcurrentHashMap<>();

    @Override
    public Map<String, ServicePathDto> getPathServiceData(PathServiceConfigType pathServiceConfigType) {
        // Returns null for a type that was never built.
        return PATH_SERVICE_CONFIG.get(pathServiceConfigType);
    }

    @Override
    public void buildPathServiceData(Map<String, ServicePathDto> pathService, PathServiceConfigType pathServiceConfigType) {
        // The caller's map is stored as given, not copied, and ConcurrentHashMap rejects a null
        // pathService with NullPointerException.
        PATH_SERVICE_CONFIG.remove(pathServiceConfigType);
        PATH_SERVICE_CONFIG.put(pathServiceConfigType, pathService);
    }


}
