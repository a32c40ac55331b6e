/*
 * Collects the request paths exposed by every Spring MVC request-mapping bean, including those in
 * ancestor contexts. Fixed paths and paths that contain wildcards or variables are kept in two
 * separate maps. doParse must run after the context and name are set.
 */
package org.springframework.web.servlet.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.util.PathMatcher;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.RequestMappingInfoHandlerMapping;

/**
 * 解析本应用 Spring MVC 发布的请求路径: 固定路径(urlLookup) 与 含通配/变量的路径(urlPatternLookup)
 */
public class RequestMappingParser {

    private static final Logger log = LoggerFactory.getLogger(RequestMappingParser.class);

    /**
     * Keys are literal paths such as /api/user. If two handlers share a path, the last one parsed
     * wins.
     */
    private final Map<String, RequestMappingInfo> urlLookup = new ConcurrentHashMap<>();

    private final Map<String, RequestMappingInfo> urlPatternLookup = new ConcurrentHashMap<>();

    private ApplicationContext applicationContext;

    private String applicationName;

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * The maps are never cleared. A second call overwrites matching keys and keeps any stale ones.
     */
    public void doParse() {
        Map<String, RequestMappingInfoHandlerMapping> mappings = BeanFactoryUtils.beansOfTypeIncludingAncestors(
                applicationContext, RequestMappingInfoHandlerMapping.class);
        mappings.values().forEach(handlerMapping -> {
            // The class is placed in this package so the protected getMappingPathPatterns can be
            // called through the AbstractHandlerMethodMapping type.
            AbstractHandlerMethodMapping<RequestMappingInfo> mapping = handlerMapping;
            PathMatcher pathMatcher = mapping.getPathMatcher();
            mapping.getHandlerMethods().keySet().forEach(info -> mapping.getMappingPathPatterns(info).forEach(pattern -> {
                if (pathMatcher.isPattern(pattern)) {
                    urlPatternLookup.put(pattern, info);
                } else {
                    urlLookup.put(pattern, info);
                }
            }));
        });
        log.info("Application[{}] request mapping parsed, urls->[{}], url patterns->[{}]", applicationName,
                urlLookup.size(), urlPatternLookup.size());
    }

    /**
     * The live map is returned, so later doParse calls are visible to callers and callers' writes
     * change the shared state.
     */
    public Map<String, RequestMappingInfo> getUrlLookup() {
        return urlLookup;
    }

    public Map<String, RequestMappingInfo> getUrlPatternLookup() {
        return urlPatternLookup;
    }
}
