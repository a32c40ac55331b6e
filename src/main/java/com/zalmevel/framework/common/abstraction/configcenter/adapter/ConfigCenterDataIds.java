/*
 * Groups config-center data-id entries by source. Each source in the nested enum owns its own
 * list, which the add methods fill. Callers read the entries either per source or as one flattened
 * list. Each entry carries its source, a priority, the id, a group and a refresh flag, and can
 * fill in a default group and refresh value.
 */
package com.zalmevel.framework.common.abstraction.configcenter.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

public class ConfigCenterDataIds {
    /**
     * The constructor gives every enum value a list, so lookups and adds with a non-null source
     * never meet a missing key.
     */
    private Map<ConfigCenterDataIdFromEnum, List<ConfigCenterDataId>> dataIdMap = new HashMap<>();
    private List<ConfigCenterDataId> dataIdList;

    public ConfigCenterDataIds() {
        for (ConfigCenterDataIdFromEnum e : ConfigCenterDataIdFromEnum.values()) {
            dataIdMap.put(e, new ArrayList<>());
        }
    }

    /**
     * 返回所有相关的dataId
     * @return Map
     */
    public Map<ConfigCenterDataIdFromEnum, List<ConfigCenterDataId>> getConfigCenterDataIdMap() {
        return dataIdMap;
    }

    /**
     * 返回所有相关的DataId列表
     * @return List
     */
    public List<ConfigCenterDataId> getConfigCenterDataIdList() {
        if (CollectionUtils.isEmpty(dataIdMap)) {
            return Collections.emptyList();
        }

        // The flattened list is built on the first call and then reused, so entries added to any
        // source afterwards do not show up in it.
        if (dataIdList != null) {
            return dataIdList;
        }

        dataIdList = new ArrayList<>();
        // Concatenates the lists in enum declaration order, so BASE entries come first and
        // APPLICATION entries last, each keeping its own insertion order.
        for (ConfigCenterDataIdFromEnum e : ConfigCenterDataIdFromEnum.values()) {
            dataIdList.addAll(dataIdMap.get(e));
        }

        return dataIdList;
    }

    public List<ConfigCenterDataId> getConfigCenterDataIdList(ConfigCenterDataIdFromEnum e) {
        // Returns the map's own list, so changes made through it alter this object's contents.
        return dataIdMap.get(e);
    }

    public void add(ConfigCenterDataIdFromEnum e, List<ConfigCenterDataId> dataIds) {
        dataIdMap.get(e).addAll(dataIds);
    }

    public void add(ConfigCenterDataIdFromEnum e, ConfigCenterDataId dataId) {
        dataIdMap.get(e).add(dataId);
    }

    public enum ConfigCenterDataIdFromEnum {
        BASE,           // 配置中心基础配置文件dataId
        ANNOTATION,     // 通过注解配置中心生成的dataId
        EXT_FILE,       // 配置文件指定的配置中心dataId
        MERGED_SERVICE, // 合并服务
        ENV,            // 系统环境变量中自定义的dataId
        APPLICATION     // 应用传入的dataIds
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @ToString
    public static class ConfigCenterDataId {
        public static final String GROUP = "DEFAULT_GROUP";
        public static final String REFRESH = "true";
        private ConfigCenterDataIdFromEnum from;
        private int priority;
        private String dataId;
        private String group;
        private String refresh;

        /**
         * 如果group没有指定,设置为DEFAULT_GROUP;
         * 如果refresh没有指定,设置值为true
         */
        public void setDefaultIfNull() {
            // StringUtils.isEmpty treats null and the empty string alike: a null group becomes
            // DEFAULT_GROUP, and an empty refresh becomes "true".
            if (StringUtils.isEmpty(group)) {
                group = GROUP;
            }

            if (StringUtils.isEmpty(refresh)) {
                refresh = REFRESH;
            }
        }
    }
}
