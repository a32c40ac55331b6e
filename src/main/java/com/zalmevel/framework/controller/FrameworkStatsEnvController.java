/*
 * Exposes the Spring environment as two tables. The first holds every property name found in the
 * enumerable property sources, resolved through the environment and sorted. The second holds the
 * JVM system properties, also sorted. The JSON path returns the list built by getTableRowDataList
 * directly, while the web path hands off to the base controller. At startup, when the stats log
 * flag is on, the PID and the same list are written to the log once.
 */
package com.zalmevel.framework.controller;

import com.zalmevel.framework.abstraction.TableRowData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FrameworkStatsEnvController extends AbstractFrameworkController {

    private static final Logger log = LoggerFactory.getLogger(FrameworkStatsEnvController.class);

    private static final String PATH_WEB_ROOT = "/stats/env/web";
    private static final String PATH_JSON_ROOT = "/stats/env/json";

    /**
     * Defaults to false, so init logs nothing unless the property is set to true.
     */
    @Value("${weaver.sapi.framework.stats.log.enabled:false}")
    private boolean logEnabled;

    @Resource
    private ConfigurableEnvironment environment;

    @GetMapping(PATH_WEB_ROOT)
    @Override
    protected void web(HttpServletResponse response, String param) {
        // The base class decides what is rendered here; param is passed through unchanged.
        super.web(response, param);
    }

    @GetMapping(PATH_JSON_ROOT)
    @ResponseBody
    @Override
    protected List<TableRowData> json(String param) {
        return getTableRowDataList();
    }

    @Override
    public List<String> getPaths() {
        return Arrays.asList(PATH_WEB_ROOT, PATH_JSON_ROOT);
    }

    private List<TableRowData> getTableRowDataList() {
        List<TableRowData> trdList = new ArrayList<>();
        TableRowData trd = new TableRowData();
        trd.setBody(new ArrayList<>());
        trd.setTitle("StatsEnv");
        // A TreeMap keeps rows sorted by key. The same map is cleared and reused for the second
        // table.
        Map<String, Object> tMap = new TreeMap<>();

        Set<String> envKeySet = new HashSet<>();
        // Only enumerable sources can list their names. Keys held only in other source types never
        // get a row.
        environment.getPropertySources().forEach(source -> {
            if (source instanceof EnumerablePropertySource) {
                EnumerablePropertySource eSource = (EnumerablePropertySource) source;
                for (String propertyName : eSource.getPropertyNames()) {
                    envKeySet.add(propertyName);
                }
            }
        });
        envKeySet.forEach(envKey -> {
            try {
                // getProperty resolves across all sources, so each key shows the winning value
                // with placeholders resolved. If resolving throws, the failure is logged and the
                // key gets no row.
                tMap.put(envKey, environment.getProperty(envKey));
            } catch (Throwable e) {
                log.warn("No found value for {}", envKey, e);
            }
        });
        tMap.forEach((k, v) -> {
            trd.getBody().add(k + "=" + v);
        });
        trdList.add(trd);


        TableRowData trd2 = new TableRowData();
        trd2.setBody(new ArrayList<>());
        trd2.setTitle("system-properties.properties");
        tMap.clear();
        // This table ignores source precedence and shows the system properties map as the
        // environment exposes it.
        tMap.putAll(environment.getSystemProperties());
        tMap.forEach((k, v) -> {
            trd2.getBody().add(k + "=" + v);
        });
        trdList.add(trd2);
        return trdList;
    }

    @PostConstruct
    private void init() {
        try {
            if (logEnabled) {
                log.info("pid : {}", environment.getProperty("PID"));
                // String concatenation puts the list's toString into the log, so the log text
                // depends on TableRowData's toString.
                log.info("/sapi/framework/stats/env/json\n" + getTableRowDataList());
            }
        } catch (Exception e) {
            log.warn("log pid and /sapi/framework/stats/env/json fail! exception:{}", e);
        }
    }
}
