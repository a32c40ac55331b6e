/*
 * Builds the value of spring.config.additional-location from the scanned data ids and writes it
 * into the dto's custom map. Any existing value comes first. Then, for each distinct properties
 * data id, comes its classpath location, followed by its file location when a local path is set.
 */
package com.zalmevel.framework.configcenter.adapter.local;

import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterAdapter;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterAdapterDTO;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterDataIds;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 本地配置中心：把扫描到的dataId对应的本地文件（classpath下weaver/config/config-center/，以及
 * weaver.framework.configcenter.local.path目录下，后者优先）交给Spring Boot的配置文件加载
 * （spring.config.additional-location），配置刷新（ContextRefresher）时重新读取。
 * 与sdk的本地适配器读取相同的文件；只处理properties格式的dataId。
 */
public class LocalConfigCenterAdapter implements ConfigCenterAdapter {

    private static final String ADDITIONAL_LOCATION = "spring.config.additional-location";

    private static final String RESOURCE_PATH = "classpath:/weaver/config/config-center/";

    @Override
    public void handle(ConfigCenterAdapterDTO dto) {
        String localPath = ConfigCenterAdapterConfig.getConfig().getConfigCenterLocalPath();
        List<String> locations = new ArrayList<>();
        String originLocations = dto.getEnv().getProperty(ADDITIONAL_LOCATION);
        // A blank existing value is dropped so the joined list does not start with an empty entry.
        if (StringUtils.isNotBlank(originLocations)) {
            locations.add(originLocations);
        }
        // 后加入的位置优先级更高，与nacos扩展配置（下标越大越优先）一致
        dto.getDataIds().getConfigCenterDataIdList().stream()
                .map(ConfigCenterDataIds.ConfigCenterDataId::getDataId)
                .filter(dataId -> dataId.endsWith(".properties"))
                .distinct()
                .forEach(dataId -> {
                    // Example: path /opt/cfg and a.properties add
                    // classpath:/weaver/config/config-center/a.properties, then
                    // file:/opt/cfg/a.properties, which wins as the later one.
                    locations.add(RESOURCE_PATH + dataId);
                    if (StringUtils.isNotBlank(localPath)) {
                        locations.add("file:" + new File(localPath, dataId).getAbsolutePath());
                    }
                });
        // With no properties data ids and no existing value this writes an empty string.
        dto.getCustomMap().put(ADDITIONAL_LOCATION, String.join(",", locations));
    }
}
