/*
 * Shared string constants: the custom registry protocol name and two Dubbo protocol port property
 * keys.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry;

public interface RegistryCenterDubboConstant {

    String WEAVER_SPRING_CLOUD = "weaver-spring-cloud";

    String DUBBO_PROTOCOLS_PORT = "dubbo.protocols.dubbo.port";

    String DUBBO_PROTOCOL_PORT = "dubbo.protocol.port";

}
