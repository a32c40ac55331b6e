package com.zalmevel.common.cas.context;

import com.alibaba.ttl.TransmittableThreadLocal;

import lombok.Data;

/**
 * 通用基础信息上下文，由登录认证按线程写入；未写入时为null
 */
public class BasicCommonContext {

    private static final TransmittableThreadLocal<BasicCommonInfo> BASIC_COMMON_INFO = new TransmittableThreadLocal<>();

    public static void setBasicCommonInfo(BasicCommonInfo basicCommonInfo) {
        BASIC_COMMON_INFO.set(basicCommonInfo);
    }

    public static BasicCommonInfo getBasicCommonInfo() {
        return BASIC_COMMON_INFO.get();
    }

    @Data
    public static class BasicCommonInfo {

        /**
         * 模式判断标记，透传为"enableTrans"
         */
        private String enableTrans;
    }
}
