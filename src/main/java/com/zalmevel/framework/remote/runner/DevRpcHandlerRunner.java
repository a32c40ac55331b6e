/*
 * Runs once at Spring Boot startup and, only when a JVM system property says true, asks the
 * injected export service to write the local RPC resolve file; otherwise it does nothing.
 */
package com.zalmevel.framework.remote.runner;

import com.zalmevel.framework.remote.service.ExportRpcApiService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

/**
 * 用于在本地进行开发生成dubbo服务相关文件
 * 通过系统属性 weaver.framework.generate.local.rpc.enabled=true 开启
 */
public class DevRpcHandlerRunner implements ApplicationRunner {

    public static final String BEAN_NAME = "devRpcHandlerRunner";

    private static final String DEV_RPC_FILE_ENABLED = "weaver.framework.generate.local.rpc.enabled";

    @Autowired
    private ExportRpcApiService exportRpcApiService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Boolean.parseBoolean ignores case, so TRUE also enables it; a missing property falls
        // back to "false", and any other text also gives false.
        boolean isGenerateFile = Boolean.parseBoolean(System.getProperty(DEV_RPC_FILE_ENABLED, "false"));
        if (isGenerateFile) {
            exportRpcApiService.exportRpcApiFile();
        }
    }
}
