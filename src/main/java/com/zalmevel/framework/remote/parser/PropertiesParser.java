package com.zalmevel.framework.remote.parser;

/**
 * @description: 收集各类配置项
 */
public interface PropertiesParser {

    /**
     * 执行解析动作
     */
    void doParse();


}
