/*
 * Finds the IP address and HTTP port this process should advertise, taking explicit settings
 * before discovered values.
 */
package com.zalmevel.framework.remote.common.utils;

import com.zalmevel.framework.common.util.InetAddressUtils;
import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;

import java.net.InetAddress;

import org.apache.commons.lang3.StringUtils;

/**
 * 本机网络信息: ip 与 http 端口
 */
public class NetworkUtils {

    /**
     * 指定的本机ip(JVM参数 weaver.local.ip), 未指定时取网卡地址
     */
    public static String getLocalIp() {
        String localIp = System.getProperty("weaver.local.ip");
        // A blank value, such as only spaces, counts as unset and falls through to network
        // discovery.
        return StringUtils.isNotBlank(localIp) ? localIp : getLocalNetworkIp();
    }

    /**
     * 网卡地址(第一个非回环的IPv4地址), 取不到时为 127.0.0.1
     */
    public static String getLocalNetworkIp() {
        InetAddress address = InetAddressUtils.findFirstNonLoopbackAddress();
        return null == address ? "127.0.0.1" : address.getHostAddress();
    }

    /**
     * web容器实际监听的端口(local.server.port), 容器未启动时取 server.port, 默认 8080
     */
    public static int getHttpPort() {
        if (null == RemoteServiceSpringContextHolder.getApplicationContext()) {
            // Before the Spring context exists, only the JVM system property is consulted.
            // Integer.getInteger returns 8080 when it is absent or not a number.
            return Integer.getInteger("server.port", 8080);
        }
        Integer serverPort = RemoteServiceSpringContextHolder.getProperty("server.port", Integer.class, 8080);
        // local.server.port is looked up with the server.port result as its default, and that
        // result itself defaults to 8080.
        return RemoteServiceSpringContextHolder.getProperty("local.server.port", Integer.class, serverPort);
    }
}
