/*
 * Exposes a static map named runnerFailureData, read by reflection from
 * org.springframework.boot.SpringApplication, as table rows: each key becomes a row title and its
 * list becomes the row body. Once the map is non-empty, it is kept in a static cache and returned
 * on every later request. While the map is empty or can't be read, each request tries again and
 * gets an empty result.
 */
package com.zalmevel.framework.controller;

import com.zalmevel.framework.abstraction.TableRowData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 框架指标（runnerfailure）<br>
 * 
 *
 */
@RestController
public class FrameworkStatsRunnerFailureController extends AbstractFrameworkController {

    private static final Logger log = LoggerFactory.getLogger(FrameworkStatsRunnerFailureController.class);

    private static final String PATH_WEB_ROOT = "/stats/runnerfailure/web";// web

    private static final String PATH_JSON_ROOT = "/stats/runnerfailure/json";// json

    /**
     * Starts empty. After the first successful read it holds the same map object as the reflected
     * field, not a copy, so later changes to that map show up here.
     */
    private static Map<String, List<String>> cacheData = new HashMap<String, List<String>>();

    @Override
    protected List<String> getPaths() {
        return Arrays.asList(PATH_WEB_ROOT, PATH_JSON_ROOT);
    }

    @Override
    @GetMapping(PATH_WEB_ROOT)
    protected void web(HttpServletResponse response, String param) {
        super.web(response, param);
    }

    @Override
    @GetMapping(PATH_JSON_ROOT)
    protected List<TableRowData> json(String param) {
        List<TableRowData> tableRowDatas = new ArrayList<TableRowData>();
        getData().forEach((k, v) -> {
            TableRowData tableRowData = new TableRowData();
            tableRowData.setTitle(k);
            tableRowData.setBody(v);
            tableRowDatas.add(tableRowData);
        });
        return tableRowDatas;
    }

    @SuppressWarnings("unchecked")
    private Map<String, List<String>> getData() {
        // A non-empty cache skips reflection entirely.
        if (!CollectionUtils.isEmpty(cacheData)) {
            return cacheData;
        }

        try {
            Class<?> aClass = Class.forName("org.springframework.boot.SpringApplication");
            Field runnerFailureData = aClass.getDeclaredField("runnerFailureData");
            // Opening access is needed to read the field if it isn't public.
            runnerFailureData.setAccessible(true);
            // For a static field the argument to get is ignored, so passing the Class object
            // works.
            Map<String, List<String>> map = (Map<String, List<String>>) runnerFailureData.get(aClass);
            // An empty or null map is not cached, so the next request retries the lookup.
            if(!CollectionUtils.isEmpty(map)){
                cacheData = map;    
            }
        } catch (Exception e) {
            // Missing class or field errors are logged at info with only the message, and the
            // empty cache is returned.
            log.info("{}", e.getMessage());
        }

        return cacheData;
    }

}
