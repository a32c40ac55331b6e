/*
 * At startup reads the common and application exclusion properties, parses each with
 * WebPathMatcher.parsePaths, and keeps the results in static fields that HttpLogFilter reads
 * through the static getters.
 */
package com.zalmevel.framework.log.filter;

import com.zalmevel.framework.log.matcher.WebPathMatcher;

import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * 过滤http 请求的path
 */
@Configuration
public class HttpLogFilterConfig {

	private static Set<String> commonExclusionSet = null;
	private static Set<String> exclusionSet = null;
	
	private static final String HTTP_FILTER_COMMON_EXCLUSIONS = "http.filter.common.exclusions";
	private static final String HTTP_FILTER_APPLICATION_EXCLUSIONS = "http.filter.exclusions";
	
	@Autowired(required = false)
	private Environment environment;
	
	
	@PostConstruct
	public void init() {
		// Any failure, including a missing Environment, is swallowed; a set not yet assigned stays
		// null.
		try {
			commonExclusionSet = WebPathMatcher.parsePaths(this.environment.getProperty(HTTP_FILTER_COMMON_EXCLUSIONS));
			exclusionSet = WebPathMatcher.parsePaths(this.environment.getProperty(HTTP_FILTER_APPLICATION_EXCLUSIONS));
		} catch (Exception e) {
		}
	}
	
	public static Set<String> getCommonExclusionSet() {
		return commonExclusionSet;
	}
	
	public static Set<String> getExclusionSet() {
		return exclusionSet;
	}
	
}
