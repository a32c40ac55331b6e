/*
 * Package-private Lombok data holder of four strings, with generated accessors, equals, hashCode
 * and toString.
 */
package com.zalmevel.framework.common.metadata.dubbo;

import lombok.Data;

@Data
class InterfaceInfo {
	private String s;
	private String i;
	private String g;
	private String v;
}
