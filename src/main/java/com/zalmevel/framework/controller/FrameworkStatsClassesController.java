/*
 * Lists the classes recorded by this controller's own class loader as one table row, served at a
 * page route and a JSON route. The list comes from the loader's internal classes field, read by
 * reflection in getFieldValue, and each entry is numbered against the total. A reflective failure
 * is logged and turns into an empty row body.
 */
package com.zalmevel.framework.controller;

import com.zalmevel.framework.abstraction.TableRowData;

import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FrameworkStatsClassesController extends AbstractFrameworkController
{
    private static final Logger log = LoggerFactory.getLogger(FrameworkStatsClassesController.class);
    private static final String PATH_WEB_ROOT  = "/stats/classes/web";
    private static final String PATH_JSON_ROOT = "/stats/classes/json";

    @Override
    @GetMapping(PATH_WEB_ROOT)
    protected void web(HttpServletResponse response, String param)
    {
        super.web(response, param);
    }

    @Override
    @ResponseBody
    @GetMapping(PATH_JSON_ROOT)
    protected List<TableRowData> json(String param)
    {
        // The parameter is ignored, and the list is rebuilt on each request.
        return getTableRowDataList();
    }

    @Override
    public List<String> getPaths()
    {
        return Arrays.asList(PATH_WEB_ROOT, PATH_JSON_ROOT);
    }

    private List<TableRowData> getTableRowDataList()
    {
        List<TableRowData> trdList = new ArrayList<>();
        TableRowData       trd     = new TableRowData();
        trd.setBody(getClassesList());
        trd.setTitle("StatsClasses");
        trdList.add(trd);
        return trdList;
    }

    private List<String> getClassesList()
    {
        List<String> classList = new ArrayList<>();

        // Only this class's loader is read; classes held by its parent loaders are not listed.
        classList.addAll(getClassesList(FrameworkStatsClassesController.class.getClassLoader()));
        return classList;
    }

    @SuppressWarnings("unchecked")
    private List<String> getClassesList(ClassLoader classLoader)
    {
        final Vector<Class<?>> classes = (Vector<Class<?>>) getFieldValue(classLoader, "classes");

        if ((classes == null) || classes.isEmpty())
        {
            return Collections.emptyList();
        }
        else
        {
            List<String> classList = new ArrayList<>();

            for (int i = 0; i < classes.size(); i++)
            {
                // Entries read like "(3/120):class a.b.C", using Class.toString, which prefixes
                // "class" or "interface".
                classList.add("(" + (i + 1) + "/" + classes.size() + "):" + classes.get(i));
            }
            return classList;
        }
    }

    private Object getFieldValue(Object obj, String fieldName)
    {
        Object fieldValue;

        try
        {
            Field   field            = null;
            boolean isAccessbileBack = false;

            // The field is sought first on URLClassLoader, then on ClassLoader; a hit on
            // ClassLoader replaces one found on URLClassLoader, and only when both miss is the
            // runtime class itself searched.
            if (obj instanceof URLClassLoader)
            {
                try
                {
                    field = URLClassLoader.class.getDeclaredField(fieldName);
                }
                catch (Exception e)
                {
                    // not need, it's ok. because field can not be found in URLClassLoader
                }
            }

            if (obj instanceof ClassLoader)
            {
                try
                {
                    // getDeclaredField only sees fields declared on that exact class, so a field
                    // defined on ClassLoader would not be found by searching a subclass.
                    field = ClassLoader.class.getDeclaredField(fieldName);
                }
                catch (Exception e)
                {
                    // not need, it's ok. because field can not be found in ClassLoader
                }
            }
            if (field == null)
            {
                field = obj.getClass().getDeclaredField(fieldName);
            }
            // Access checks are lifted only for this read, and the earlier flag is restored
            // afterwards.
            isAccessbileBack = field.isAccessible();
            field.setAccessible(true);
            fieldValue = field.get(obj);
            field.setAccessible(isAccessbileBack);
        }
        catch (Exception e)
        {
            // Any failure, including a missing field or refused access, is logged and yields null,
            // which the caller treats as no classes.
            fieldValue = null;
            log.warn("", e);
        }
        return fieldValue;
    }
}
