package com.zalmevel.framework.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;

/**
 * 本机网卡地址
 */
public final class InetAddressUtils {

    private static final Logger log = LoggerFactory.getLogger(InetAddressUtils.class);

    private static final InetUtils INET_UTILS = new InetUtils(new InetUtilsProperties());

    private InetAddressUtils() {
    }

    /**
     * The IPv4 address of the up, non-loopback interface with the lowest index (Spring Cloud's
     * rule); falls back to InetAddress.getLocalHost(), null if that fails too.
     */
    public static InetAddress findFirstNonLoopbackAddress() {
        return INET_UTILS.findFirstNonLoopbackAddress();
    }

    /**
     * The IPv4 addresses of all up, non-loopback interfaces, in interface order.
     */
    public static List<InetAddress> getInetAddresses() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        addresses.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            log.error("Cannot get network interfaces", e);
        }
        return addresses;
    }
}
