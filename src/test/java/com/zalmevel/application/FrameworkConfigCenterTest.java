package com.zalmevel.application;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalmevel.framework.shutdown.ServiceRequestAPI;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * 008's jobs that read the config center (local adapter): the service-request settings of dataId
 * weaver.properties and the config file list.
 */
@DirtiesContext
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FrameworkConfigCenterTest {

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void configCenter() {
        LocalConfigCenter.enable();
        LocalConfigCenter.write("weaver.properties", "weaver.service.request.excludes=/sapi/framework/**,/api/skip/**");
    }

    @Test
    void serviceRequestSettingsComeFromTheConfigCenter() {
        assertThat(ServiceRequestAPI.getExcludes()).containsExactlyInAnyOrder("/sapi/framework/**", "/api/skip/**");
        assertThat(ServiceRequestAPI.isPathMatch("/api/skip/a")).isFalse();
        assertThat(ServiceRequestAPI.isPathMatch("/api/other")).isTrue();
    }

    @Test
    void configFileListNamesTheConfigCenterDataIds() {
        String list = rest.getForObject("/sapi/framework/stats/file/configfilelist", String.class);
        assertThat(list.substring(0, list.indexOf("Local File List"))).contains("<td>zalmevel-framework.properties</td>");
        // a config-center dataId is read through ConfigCenterClient.getConfigByServerAddress of the configured type
        assertThat(rest.getForEntity("/sapi/framework/stats/file/configfilecontent?filePath=zalmevel-framework.properties", String.class).getBody())
                .contains("<td>########################zalmevel-framework.properties</td>");
    }
}
