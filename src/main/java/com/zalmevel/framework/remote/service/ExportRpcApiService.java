/*
 * Writes a properties file under the classpath root's dev/config folder that maps every RPC
 * element known to ServiceListManage to a dubbo URL on this host's network IP and HTTP port.
 * exportRpcApiFile builds one key=url line per element and overwrites the file, and
 * buildServiceKey forms each key.
 */
package com.zalmevel.framework.remote.service;

import com.google.common.collect.Lists;
import com.zalmevel.framework.remote.common.utils.NetworkUtils;
import com.zalmevel.framework.remote.rest.rpc.protocol.RpcElement;
import com.zalmevel.framework.remote.ribbon.discovery.ServiceListManage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.dubbo.common.utils.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 用于在本地进行开发生成dubbo服务相关文件
 */
public class ExportRpcApiService {

    public static final String BEAN_NAME =  "exportRpcApiService";

    @Autowired
    private ServiceListManage serviceListManage;

    /**
     * 用于生成dubbo初始化文件
     * @throws IOException
     */
    public void exportRpcApiFile() throws IOException {
        List<String> list = Lists.newArrayList();
        URL root = ExportRpcApiService.class.getResource("/");
        File rootDir = FileUtils.toFile(root);
        // FileUtils.toFile returns null when the root URL is not a file URL, and the raw URL path
        // is used instead.
        String defaultPath = (rootDir == null ? root.getPath() : rootDir.getPath()) + File.separator + "dev" + File.separator + "config" + File.separator + "weaver-dubbo-resolve.properties";
        // touch creates the file if it is absent, together with its parent folders, before
        // anything is written.
        FileUtils.touch(new File(defaultPath));

        String url = "dubbo://" + NetworkUtils.getLocalNetworkIp() + ":" + NetworkUtils.getHttpPort();
        for(RpcElement item : serviceListManage.getAllRpcElement() ) {
            String rpcKey = buildServiceKey(item.getService(),item.getGroup(),item.getVersion());
            list.add(rpcKey + "=" + url);
        }
        // append is false, so each run replaces the whole file; lines end with CRLF.
        FileUtils.writeLines(new File(defaultPath),list,"\r\n",false);
    }

    private static String buildServiceKey(String path, String group, String version) {
        StringBuilder buf = new StringBuilder();
        if (StringUtils.isNotEmpty(group)) {
            buf.append(group).append("/");
        }
        buf.append(path);
        if (StringUtils.isNotEmpty(version)) {
            // The colon is written as \: because a bare colon separates key from value in a
            // properties file. For example, group g, service a.B and version 1.0 give g/a.B\:1.0.
            buf.append("\\:").append(version);
        }
        return buf.toString();
    }
}
