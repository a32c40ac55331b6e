package com.zalmevel.framework.remote.rest.factory;

/**
 * @description: Rest上下文工厂
 */
public interface RestContextFactory {

    /**
     * 创建RestContext客户端
     */
    void createRestContext();
}
