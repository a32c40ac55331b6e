/*
 * Collects monitoring results from IMonitoryService beans in the Spring context and serves them as
 * a page or a JSON list, either from all such beans or from one bean chosen by a path segment. A
 * path name maps to a bean name by wrapping it in three underscores on each side, and getPaths
 * reverses that by stripping them. Each result's title is prefixed with the simple class name of
 * the service that produced it.
 */
package com.zalmevel.framework.controller;

import com.zalmevel.framework.abstraction.IMonitoryService;
import com.zalmevel.framework.abstraction.MonitorResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FrameworkMonitorController extends AbstractFrameworkController
{
    private final static String MONITOR_BEAN_NAME_PREFIX = "___";
    private final static String MONITOR_BEAN_NAME_SUFFIX = "___";
    /**
     * For example, the segment db resolves to the bean name ___db___.
     */
    private final static String MONITOR_BEAN_NAME_TEMPLATE = MONITOR_BEAN_NAME_PREFIX + "%s" + MONITOR_BEAN_NAME_SUFFIX;


    @Override
    @GetMapping(value = { "/monitor/web", "monitor/{monitorBean}/web" })
    public void web(HttpServletResponse response, @PathVariable(required = false) String monitorBean)
    {
        super.web(response, monitorBean);
    }


    @Override
    @ResponseBody
    @GetMapping(value = { "/monitor/json", "/monitor/{monitorBean}/json" })
    public List<MonitorResult> json(@PathVariable(required = false) String monitorBean)
    {
        return getMonitorResults(monitorBean);
    }


    private List<MonitorResult> getMonitorResults(String monitorBean)
    {
        Collection<IMonitoryService> monitoryServices = Collections.emptyList();

        // No segment means the plain /monitor/web or /monitor/json route, which gathers every bean
        // of the type.
        if (StringUtils.isEmpty(monitorBean))
        {
            Map<String, IMonitoryService> beanMap = applicationContext.getBeansOfType(IMonitoryService.class);

            if (!CollectionUtils.isEmpty(beanMap))
            {
                monitoryServices = beanMap.values();
            }
        }
        else
        {
            String beanName = String.format(MONITOR_BEAN_NAME_TEMPLATE, monitorBean);

            // An unknown name leaves the collection empty, so the response is an empty list rather
            // than an error.
            if (applicationContext.containsBean(beanName))
            {
                monitoryServices = Arrays.asList(applicationContext.getBean(beanName, IMonitoryService.class));
            }
        }
        if (CollectionUtils.isEmpty(monitoryServices))
        {
            return Collections.emptyList();
        }
        else
        {
            List<MonitorResult> mrs = new ArrayList<>();

            monitoryServices.forEach(it -> {
                List<MonitorResult> mrs0 = it.monitor();
                // Titles are rewritten in place on the list the service returned; for example, a
                // result titled pool from DbMonitor becomes DbMonitor(pool).
                mrs0.forEach(mr -> mr.setTitle(it.getClass().getSimpleName() + "(" + mr.getTitle() + ")"));
                mrs.addAll(mrs0);
            });
            return mrs;
        }
    }


    @Override
    public List<String> getPaths()
    {
        String[] beanNames = applicationContext.getBeanNamesForType(IMonitoryService.class);

        if ((beanNames == null) || (beanNames.length == 0))
        {
            return Collections.emptyList();
        }
        else
        {
            List<String> rootPaths = new ArrayList<>();

            rootPaths.add("/monitor/web");
            for (String beanName : beanNames)
            {
                // Every occurrence of the underscore run is removed, not only the ends, so
                // ___db___ yields /monitor/db/web and my___svc yields /monitor/mysvc/web.
                rootPaths.add("/monitor/" + beanName.replace(MONITOR_BEAN_NAME_PREFIX, "").replace(MONITOR_BEAN_NAME_SUFFIX, "") + "/web");
            }
            rootPaths.add("/monitor/json");
            for (String beanName : beanNames)
            {
                rootPaths.add("/monitor/" + beanName.replace(MONITOR_BEAN_NAME_PREFIX, "").replace(MONITOR_BEAN_NAME_SUFFIX, "") + "/json");
            }
            return rootPaths;
        }
    }
}
