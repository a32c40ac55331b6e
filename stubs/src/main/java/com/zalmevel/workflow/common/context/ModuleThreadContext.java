package com.zalmevel.workflow.common.context;

/**
 * Stand-in for the workflow engine's module context, which is not part of this project: no
 * workflow module runs here, so there is no current module type.
 */
public class ModuleThreadContext {

    public static String getCurrentModuleType() {
        return null;
    }
}
