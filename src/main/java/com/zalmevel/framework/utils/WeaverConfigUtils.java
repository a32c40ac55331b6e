package com.zalmevel.framework.utils;

import com.zalmevel.teams.core.RunMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 读取应用的运行环境与合并服务配置
 */
@Component
public class WeaverConfigUtils {

    @Autowired
    private Environment environment;

    /**
     * True when weaver.env names the test run mode.
     */
    public boolean isTest() {
        RunMode runMode = EnumUtils.getEnum(RunMode.class, environment.getProperty("weaver.env"));
        return runMode != null && runMode.isTest();
    }

    /**
     * The services merged into this application (merge_metadata_services, comma separated).
     */
    public List<String> getMergeServiceName() {
        String services = environment.getProperty("merge_metadata_services");
        if (StringUtils.isBlank(services)) {
            return Collections.emptyList();
        }
        return Arrays.stream(services.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    /**
     * A service merged into this application is served under this application's name; any other
     * name stays as it is.
     */
    public String getGroupServiceName(String serviceName) {
        return getMergeServiceName().contains(serviceName) ? environment.getProperty("spring.application.name") : serviceName;
    }
}
