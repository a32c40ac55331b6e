package com.zalmevel.framework.remote.ribbon.enums;

/**
 * 负载均衡策略
 */
public  enum BalancerStrategy {

	/**
	 * 服务名负载均衡
	 */
	SERVICE_NAME, 
	
	/**
	 * 接口名负载均衡
	 */
	INTERFACE, 
	
	/**
	 * URI负载均衡
	 */
	PATH
}
