/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalmevel.framework.log.container;

public class RedisMonitorContainer {
}
