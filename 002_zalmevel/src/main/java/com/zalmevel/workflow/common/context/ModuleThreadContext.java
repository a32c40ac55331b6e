package com.zalmevel.workflow.common.context;

import com.alibaba.ttl.TransmittableThreadLocal;

/**
 * 流程模块标记，由流程引擎按线程写入，透传为"workflowModuleType"
 */
public class ModuleThreadContext {

    private static final TransmittableThreadLocal<String> CURRENT_MODULE_TYPE = new TransmittableThreadLocal<>();

    public static void setCurrentModuleType(String moduleType) {
        CURRENT_MODULE_TYPE.set(moduleType);
    }

    public static String getCurrentModuleType() {
        return CURRENT_MODULE_TYPE.get();
    }
}
