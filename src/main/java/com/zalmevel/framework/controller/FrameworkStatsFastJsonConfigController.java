/*
 * Renders a web page of the entries held in fastjson's global serializer and deserializer
 * registries. getStr reads the named private field of a global config object by reflection, then
 * that field's "buckets" array. It walks each bucket's chain through the entries' "next" field and
 * prints each entry's "key" and "value". Each registry becomes one titled table whose body is a
 * single HTML string.
 */
package com.zalmevel.framework.controller;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.zalmevel.framework.abstraction.TableRowData;
import com.zalmevel.framework.util.FieldValueUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FrameworkStatsFastJsonConfigController extends AbstractFrameworkController {

    private static final Logger log = LoggerFactory.getLogger(FrameworkStatsFastJsonConfigController.class);

    private static final String PATH_WEB_ROOT = "/stats/fastjsonconfig/web";

    @Override
    @GetMapping(PATH_WEB_ROOT)
    protected void web(HttpServletResponse response, String param) {
        // The list is rebuilt on each request, so it shows the registries as they are at that
        // moment.
        super.writeWeb(response, getTableRowDataList());
    }

    @Override
    public List<String> getPaths() {
        return Arrays.asList(PATH_WEB_ROOT);
    }

    private List<TableRowData> getTableRowDataList() {
        List<TableRowData> trdList = new ArrayList<>();
        TableRowData trd = new TableRowData();
        trd.setBody(new ArrayList<>());
        trd.setTitle("FastJson serializers");
        trd.setBody(Arrays.asList(getStr(SerializeConfig.globalInstance, "serializers")));
        trdList.add(trd);

        TableRowData trd2 = new TableRowData();
        trd2.setBody(new ArrayList<>());
        trd2.setTitle("FastJson deserializers");
        trd2.setBody(Arrays.asList(getStr(ParserConfig.global, "deserializers")));
        trdList.add(trd2);
        return trdList;
    }


    /**
     * Walks the chains twice: the first pass only counts, so each line can be numbered as
     * (index/total), for example "(3/40)". Any reflection failure, such as a missing field or a
     * failed cast, is logged and its message appended after whatever was already built.
     */
    public String getStr(Object obj, String fieldName) {

        StringBuilder builder = new StringBuilder();
        try {
            Object[] objArr = (Object[]) FieldValueUtils.findFieldValue(FieldValueUtils.findFieldValue(obj, fieldName), "buckets");
            builder.append(">>>>>>>>>>>>>>>>>>>").append(fieldName).append("<<<<<<<<<<<<<<<<");
            int index = 1;
            int total = 0;
            for (Object o : objArr) {
                // Each bucket slot heads a singly linked chain. An empty slot is null and adds
                // nothing.
                for (; o != null; o = nextEntry(o)) {
                    total++;
                }
            }

            for (Object o : objArr) {
                for (; o != null; o = nextEntry(o)) {
                    // getDeclaredField looks only at the entry's own class, so "key" and "value"
                    // must be declared there, not inherited.
                    Field keyField = o.getClass().getDeclaredField("key");
                    keyField.setAccessible(true);
                    Field valueField = o.getClass().getDeclaredField("value");
                    valueField.setAccessible(true);
                    builder.append("<br/>").append("(").append(index++).append("/").append(total).append(")").append(keyField.get(o)).append("=").append(valueField.get(o));
                }
            }
        } catch (Exception e) {
            log.error("FastJson ", e);
            builder.append(e.getMessage());
        }
        // The closing break is appended on both the success and the failure path.
        builder.append("<br/>");
        return builder.toString();
    }

    /**
     * Reads the entry's declared "next" field; a null result ends the chain.
     */
    private static Object nextEntry(Object entry) throws Exception {
        Field nextField = entry.getClass().getDeclaredField("next");
        nextField.setAccessible(true);
        return nextField.get(entry);
    }
}
