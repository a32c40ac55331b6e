package com.zalmevel.framework.remote.config;

import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;

/**
 * log printf enabled config
 */
public class LogPrintfConfig {

    /** 配置是否启用固定服务名配置 */
    private static final String MICROSERVICE_SERVICE_NAME_ENABLE = "microservice_service_name_enable";

    /**
     * check is microservice service name enabled
     */
    public static boolean isMicroserviceServiceName() {
        // Reads the microservice_service_name_enable flag and returns false when the property is
        // unset.
        return RemoteServiceSpringContextHolder.getProperty(MICROSERVICE_SERVICE_NAME_ENABLE, Boolean.class, false);
    }
}
