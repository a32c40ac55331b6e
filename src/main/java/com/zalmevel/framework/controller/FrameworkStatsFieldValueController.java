/*
 * Reads field values by reflection, either from a static field of a class named in the path or
 * from a Spring bean looked up by name, optionally following a dot-separated path of field names.
 * getTableRowDataList walks that path one level at a time. fill turns collections, maps and arrays
 * into indexed keys such as "default.items[0]", so one step can fan out into many values. Each
 * result is printed as "expression : value", using toString, or fastjson serialization when toJson
 * is true.
 */
package com.zalmevel.framework.controller;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.abstraction.TableRowData;
import com.zalmevel.framework.util.FieldValueUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FrameworkStatsFieldValueController extends AbstractFrameworkController {

    private static final Logger log = LoggerFactory.getLogger(FrameworkStatsFieldValueController.class);

    @Resource
    private ApplicationContext applicationContext;

    @Override
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        // These are display strings that list the routes with their optional toJson flag; the
        // handler methods carry the real mappings.
        paths.add("/stats/field/static/{className}/{fieldNameExpress}?toJson=false");
        paths.add("/stats/field/bean/{beanName}?toJson=false");
        paths.add("/stats/field/bean/{beanName}/{fieldNameExpress}?toJson=false");
        return paths;
    }


    @SneakyThrows
    @GetMapping(value = "/stats/field/static/{className}/{fieldNameExpress}")
    protected List<TableRowData> statsStaticFields(HttpServletResponse response,
                                                   @PathVariable("className") String className,
                                                   @PathVariable("fieldNameExpress") String fieldNameExpress,
                                                   @RequestParam(value = "toJson", required = false, defaultValue = "false") boolean toJson) {
        Class clazz = Class.forName(className);
        // The first segment names the static field to read, and the whole array is passed on. That
        // segment therefore also becomes the root key: "CACHE.map" reads static CACHE under key
        // "CACHE", then prints "CACHE.map".
        String[] fieldNameArr = fieldNameExpress.split("\\.");
        return super.writeWeb(response, getTableRowDataList(FieldValueUtils.findFieldValue(clazz, fieldNameArr[0]), fieldNameArr, toJson));
    }

    @GetMapping(value = "/stats/field/bean/{beanName}")
    protected List<TableRowData> statsBeanAllFields(HttpServletResponse response,
                                                    @PathVariable("beanName") String beanName,
                                                    @RequestParam(value = "toJson", required = false, defaultValue = "false") boolean toJson) {
        try {
            Object obj = applicationContext.getBean(beanName);
            // A null field array makes getTableRowDataList print the whole bean in one row.
            return super.writeWeb(response, getTableRowDataList(obj, null, toJson));
        } catch (Throwable e) {
            throw e;
        }
    }

    @GetMapping(value = "/stats/field/bean/{beanName}/{fieldNameExpress}")
    protected List<TableRowData> statsBeanFields(HttpServletResponse response,
                                                 @PathVariable("beanName") String beanName,
                                                 @PathVariable("fieldNameExpress") String fieldNameExpress,
                                                 @RequestParam(value = "toJson", required = false, defaultValue = "false") boolean toJson) {
        try {
            Object obj = applicationContext.getBean(beanName);
            // The prefix gives the bean a root segment, so "a.b" splits to ["default","a","b"] and
            // results read "default.a.b : ...".
            fieldNameExpress = "default." + fieldNameExpress;
            String[] fieldNameArr = fieldNameExpress.split("\\.");
            return super.writeWeb(response, getTableRowDataList(obj, fieldNameArr, toJson));
        } catch (Throwable e) {
            throw e;
        }
    }


    private <T> List<TableRowData> getTableRowDataList(Object obj, String[] fieldNameArr, boolean toJson) {
        List<TableRowData> trdList = new ArrayList<>();

        TableRowData trd = new TableRowData();
        trd.setTitle("Field Value Detail");
        trd.setBody(new ArrayList<>());
        trdList.add(trd);
        // With no path, the object is printed whole. When toJson is false this calls toString on
        // obj, so obj must not be null.
        if (fieldNameArr == null) {
            trd.getBody().add(toJson ? JSON.toJSONString(obj) : obj.toString());
            return trdList;
        }
        try {

            List<String> objKeyList = new ArrayList<>();
            Map<String, Object> objMap = new HashMap<>();
            // Seeds the first level with the root object under the first segment, already expanded
            // if it is a collection, map or array.
            fill(objKeyList, objMap, obj, fieldNameArr[0]);

            for (int i = 1; i < fieldNameArr.length; i++) {
                Map<String, Object> newObjMap = new HashMap<>();
                List<String> newObjKeyList = new ArrayList<>();
                for (String objKey : objKeyList) {
                    // A segment can list alternatives separated by "|". For example, "name|id"
                    // reads both fields from each current object and produces "x.name" and "x.id".
                    String[] fieldArr = fieldNameArr[i].split("\\|");
                    for (String fieldName : fieldArr) {
                        String expression = objKey + "." + fieldName;
                        // A null value ends its branch without output. A missing field is logged
                        // and skipped, so the other alternatives and objects still go on.
                        if (objMap.get(objKey) != null) {
                            Object value = null;
                            try {
                                value = FieldValueUtils.findFieldValue(objMap.get(objKey), fieldName);
                            } catch (NoSuchFieldException e) {
                                log.error("", e);
                                continue;
                            }
                            fill(newObjKeyList, newObjMap, value, expression);
                        }
                    }
                }
                // The new level replaces the old one. objKeyList keeps the order the keys were
                // produced in; objMap only serves lookups.
                objMap.clear();
                objMap.putAll(newObjMap);
                objKeyList.clear();
                objKeyList.addAll(newObjKeyList);

            }

            objKeyList.forEach(k -> {
                trd.getBody().add(k + " : " + (toJson ? JSON.toJSONString(objMap.get(k)) : objMap.get(k)));
            });
        } catch (Exception e) {
            log.error("Failed to read field values ", e);
            // Any other failure aborts the request as an IllegalStateException with the cause
            // attached.
            throw new IllegalStateException("Failed to read field values", e);
        }

        return trdList;
    }

    // Flattens collections, maps and arrays into indexed expression keys
    private void fill(List<String> objKeyList, Map<String, Object> objMap, Object obj, String expression) {
        // Recursive, so nested containers are expanded too: a list of lists gives keys like
        // "x[0][1]". An empty collection adds no keys, so its branch disappears. Collection items
        // are numbered in iteration order.
        if (obj instanceof Collection) {
            Collection collection = (Collection) obj;
            int index = 0;
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                fill(objKeyList, objMap, it.next(), expression + "[" + index++ + "]");
            }
        } else if (obj instanceof Map) {
            Map map = (Map) obj;
            // Each map value is keyed by the string form of its map key, for example "x[foo]".
            for (Object key : map.keySet()) {
                fill(objKeyList, objMap, map.get(key), expression + "[" + key + "]");
            }
        } else if (obj != null && obj.getClass().isArray()) {
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                Object element = Array.get(obj, i);
                // Null array elements are skipped, while null collection items and null map values
                // become leaves.
                if (element != null) {
                    fill(objKeyList, objMap, element, expression + "[" + i + "]");
                }
            }
        } else {
            // Leaf case: any value that is not a container, including null, is recorded under its
            // full expression.
            objKeyList.add(expression);
            objMap.put(expression, obj);
        }
    }

}
