/*
 * Lists the class path entries visible to the running JVM as one table row, served at a page route
 * and a JSON route. getJarList builds the row body in a fixed order. First come the bootstrap
 * entries read through the launcher, then the parent of this class's loader read from its internal
 * ucp path list, then this class's own loader read through getURLs or, failing that, the
 * java.class.path property. All reflective access goes through getMethodReturn and getFieldValue,
 * which log failures and return null, so a section that cannot be read ends up with no lines.
 */
package com.zalmevel.framework.controller;

import com.zalmevel.framework.abstraction.TableRowData;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FrameworkJarController extends AbstractFrameworkController
{
    private static final Logger log = LoggerFactory.getLogger(FrameworkJarController.class);
    private static final String PATH_WEB_ROOT  = "/jar/web";
    private static final String PATH_JSON_ROOT = "/jar/json";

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
        return getTableRowDataList();
    }

    @Override
    public List<String> getPaths()
    {
        return Arrays.asList(PATH_WEB_ROOT, PATH_JSON_ROOT);
    }

    /**
     * Wraps the whole jar list in a single row titled "jar list", so the JSON body is a
     * one-element list.
     */
    private List<TableRowData> getTableRowDataList()
    {
        List<TableRowData> trdList = new ArrayList<>();
        TableRowData trd = new TableRowData();
        trd.setBody(getJarList());
        trd.setTitle("jar list");
        trdList.add(trd);
        return trdList;
    }

    private List<String> getJarList()
    {
        List<String> jarList = new ArrayList<>();
        // Starts as an empty array so that a failed reflective lookup leaves the bootstrap section
        // with zero entries instead of a null array in the loop below.
        URL[]        urls    = new URL[0];

        try
        {
            // sun.misc.Launcher exists up to JDK 8 only; on later JDKs the bootstrap part stays empty
            urls = (URL[]) getMethodReturn(Class.forName("sun.misc.Launcher").getMethod("getBootstrapClassPath").invoke(null), "getURLs");
        }
        catch (Exception e)
        {
            log.warn("", e);
        }

        for (int i = 0; i < urls.length; i++)
        {
            // Each line carries its position and the section total; for example, the second of
            // five bootstrap URLs reads "(2/5)bootstrap:" followed by the URL.
            jarList.add("(" + (i + 1) + "/" + urls.length + ")bootstrap:" + urls[i]);
        }
        // The parent of this class's loader is labelled ext, and its URLs are read from the ucp
        // and path fields rather than through a public method.
        jarList.addAll(getJarList("ext", FrameworkJarController.class.getClassLoader().getParent()));
        jarList.addAll(getJarList("app"));
        return jarList;
    }

    private List<String> getJarList(String classLoaderType)
    {
        List<String> jarList    = new ArrayList<>();
        // On a loader without a getURLs method, findMethod yields null, the exception that follows
        // is caught inside getMethodReturn, and null comes back, which triggers the fallback
        // below.
        Object[]     jarObjects = (URL[]) getMethodReturn(FrameworkJarController.class.getClassLoader(), "getURLs");

        if (jarObjects == null)
        {
            // the application class loader of JDK 9+ has no getURLs: its entries are the class path the JVM was started with
            jarObjects = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(entry -> new File(entry).toURI()).toArray();
        }
        for (int i = 0; i < jarObjects.length; i++)
        {
            // The classLoaderType argument only labels the lines; the loader read is always this
            // class's own.
            jarList.add("(" + (i + 1) + "/" + jarObjects.length + ")" + classLoaderType + ":" + jarObjects[i]);
        }
        return jarList;
    }

    @SuppressWarnings("unchecked")
    private List<String> getJarList(String classLoaderType, ClassLoader classLoader)
    {
        List<String> jarList    = new ArrayList<>();
        // If ucp cannot be read, the outer call returns null, the inner call fails on that null
        // and also returns null, and the method falls through to an empty list.
        List<URL>    jarObjects = (List<URL>) getFieldValue(getFieldValue(classLoader, "ucp"), "path");

        if (jarObjects == null)
        {
            return jarList;
        }
        for (int i = 0; i < jarObjects.size(); i++)
        {
            jarList.add("(" + (i + 1) + "/" + jarObjects.size() + ")" + classLoaderType + ":" + jarObjects.get(i));
        }
        return jarList;
    }

    private Object getMethodReturn(Object obj, String methodName)
    {
        Object methodReturn;

        try
        {
            // Looks the method up on the runtime class, including inherited methods, and lifts
            // access checks only for the call, restoring the previous flag afterwards.
            Method  method           = ReflectionUtils.findMethod(obj.getClass(), methodName);
            boolean isAccessbileBack = method.isAccessible();
            method.setAccessible(true);
            methodReturn = ReflectionUtils.invokeMethod(method, obj);
            method.setAccessible(isAccessbileBack);
        }
        catch (Exception e)
        {
            methodReturn = null;
            log.warn("", e);
        }
        return methodReturn;
    }

    private Object getFieldValue(Object obj, String fieldName)
    {
        Object fieldValue;

        try
        {
            Field   field            = null;
            boolean isAccessbileBack = false;

            // For a URLClassLoader subclass the field is first sought on URLClassLoader itself,
            // since getDeclaredField on the subclass does not see fields its parent declares; when
            // that misses, the runtime class is searched.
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

            if (field == null)
            {
                field = obj.getClass().getDeclaredField(fieldName);
            }
            isAccessbileBack = field.isAccessible();
            field.setAccessible(true);
            fieldValue = field.get(obj);
            field.setAccessible(isAccessbileBack);
        }
        catch (Exception e)
        {
            fieldValue = null;
            log.warn("", e);
        }
        return fieldValue;
    }
}
