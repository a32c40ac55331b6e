/*
 * Binds five settings under the weaver.framework.optimizer.mybatis prefix to fields through Spring
 * placeholders, each with the default written after the colon, and exposes them through plain
 * getters. The bean is refresh-scoped, and MybatisExtEnv reads it once it has been handed over on
 * a context refresh.
 */
package com.zalmevel.framework.mybatis;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * 环境适配器，非必须，通过spring 监听上下文刷新事件把配置文件的值加入。
 *
 */
@RefreshScope
@Configuration(MybatisExtEnvAdapter.BEAN_NAME)
public class MybatisExtEnvAdapter {

    /**
     * Name the bean is registered under and later looked up by.
     */
    public static final String BEAN_NAME = "framework_mybatisExtEnvAdapter";

    /**
     * 是否启用动态加载。
     */
    private static final String LOAD_MAPPER_ENABLED = "weaver.framework.optimizer.mybatis.load-mapper.enabled";
    private static final String LIKE_FILE_NAME = "weaver.framework.optimizer.mybatis.like-file";
    private static final String LOAD_PATH = "weaver.framework.optimizer.mybatis.load-path";

    private static final String REFRESH_TIME = "weaver.framework.optimizer.mybatis.refresh-time";

    private static final String REST_ALL_LOAD = "weaver.framework.optimizer.mybatis.rest-all-load";

    @Value("${" + LOAD_MAPPER_ENABLED + ":false" + "}")
    private Boolean isLoadMapperEnabled;

    /**
     * The empty default binds an unset property as an empty string.
     */
    @Value("${" + LIKE_FILE_NAME + ":}")
    private String likeFileName;

    @Value("${" + LOAD_PATH + ":}")
    private String loadFixedPath;

    /**
     * A missing property yields 20000; any set value must convert to a long.
     */
    @Value("${" + REFRESH_TIME + ":20000" + "}")
    private long refreshTime;

    @Value("${" + REST_ALL_LOAD + ":false" + "}")
    private Boolean isRestAllLoad;


    /**
     * 查询是否启用动态加载mapper。
     *
     * @return 当启用了动态加载时为true。
     */
    public Boolean isDynamicsLoadMapperEnabled() {
        return isLoadMapperEnabled;
    }

    public String getLikeFileName() {
        return likeFileName;
    }

    public String getLoadFixedPath() {
        return loadFixedPath;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public boolean isRestAllLoadEnabled() {
        return this.isRestAllLoad;
    }
}
