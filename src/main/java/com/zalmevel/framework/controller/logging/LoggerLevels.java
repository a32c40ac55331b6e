/*
 * Copies a logger's configured and effective levels as enum names. A logger with no level of its
 * own reports null as its configured level but still reports an effective level, such as "INFO".
 */
package com.zalmevel.framework.controller.logging;

import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggerConfiguration;

/**
 * Logging details for a single logger.
 *
 */
public class LoggerLevels {

	private String configuredLevel;

	private String effectiveLevel;

	public LoggerLevels(LoggerConfiguration configuration) {
		this.configuredLevel = getName(configuration.getConfiguredLevel());
		this.effectiveLevel = getName(configuration.getEffectiveLevel());
	}

	/**
	 * A null level maps to null, because an unset configured level is a normal case.
	 */
	private String getName(LogLevel level) {
		return (level != null) ? level.name() : null;
	}

	public String getConfiguredLevel() {
		return this.configuredLevel;
	}

	public String getEffectiveLevel() {
		return this.effectiveLevel;
	}

}
