package com.zalmevel.teams.core;

/**
 * Names are lower case, so name() gives the scheme text as is.
 */
public enum HttpSchema {
	/**
	 * http 协议
	 */
	http,
	/**
	 * https 协议
	 */
	https;
}
