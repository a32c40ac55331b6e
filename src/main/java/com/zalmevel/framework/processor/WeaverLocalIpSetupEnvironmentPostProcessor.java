/*
 * Publishes the host's address as system properties during environment setup, once per JVM. A
 * preset weaver.local.ip is kept and copied to dubbo.protocol.host. Otherwise the first
 * non-loopback address fills both properties. Whenever an address is chosen, weaver.local.ips
 * receives a comma-separated list of all local addresses.
 */
package com.zalmevel.framework.processor;

import com.zalmevel.framework.common.constant.EnvironmentPostProcessorOrder;
import com.zalmevel.framework.common.util.InetAddressUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.CollectionUtils;

/**
 * 将本机IP写入系统属性 weaver.local.ip、weaver.local.ips 和 dubbo.protocol.host
 *
 */
@Order(EnvironmentPostProcessorOrder.WEAVER_LOCAL_IP_SETUP)
public class WeaverLocalIpSetupEnvironmentPostProcessor implements EnvironmentPostProcessor {

	private static final Logger log = LoggerFactory.getLogger(WeaverLocalIpSetupEnvironmentPostProcessor.class);

	private static final String WEAVER_LOCAL_IP = "weaver.local.ip";
	private static final String WEAVER_LOCAL_IPs = "weaver.local.ips";
	private static final String DUBBO_PROTOCOL_HOST = "dubbo.protocol.host";

	/**
	 * The flag is set after the first run even when no address was found, so later calls never
	 * retry.
	 */
	private static boolean initialized = false;

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		if (initialized) {
			log.info(this.getClass() + " : Has been initialized!");
			return;
		}

		String weaverLocalIp = System.getProperty(WEAVER_LOCAL_IP);
		if (StringUtils.isNotBlank(weaverLocalIp)) {
			System.setProperty(DUBBO_PROTOCOL_HOST, weaverLocalIp);
			System.setProperty(WEAVER_LOCAL_IPs, getLocalIps(weaverLocalIp));
		} else {
			InetAddress firstNonLoopbackAddress = InetAddressUtils.findFirstNonLoopbackAddress();
			// When no non-loopback address is found, none of the three properties is set.
			if (firstNonLoopbackAddress != null) {
				String hostAddress = firstNonLoopbackAddress.getHostAddress();
				System.setProperty(WEAVER_LOCAL_IP, hostAddress);
				System.setProperty(DUBBO_PROTOCOL_HOST, hostAddress);
				System.setProperty(WEAVER_LOCAL_IPs, getLocalIps(hostAddress));
			}
		}

		initialized = true;
	}

	private String getLocalIps(String hostAddress) {
		List<String> localIps = new ArrayList<>();
		List<InetAddress> inetAddresses = InetAddressUtils.getInetAddresses();
		if (!CollectionUtils.isEmpty(inetAddresses)) {
			inetAddresses.forEach(inetAddress -> {
				if (inetAddress != null) {
					localIps.add(inetAddress.getHostAddress());
				}
			});
		}
		if (localIps.isEmpty()) {
			localIps.add(hostAddress);
		}
		return StringUtils.join(localIps, ",");
	}
}
