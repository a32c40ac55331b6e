/*
 * Lists the class path entries of the bootstrap, extension and application class loaders as one
 * table row titled "StatsJar", served as JSON at /stats/jar/json. Bootstrap entries come from
 * sun.misc.Launcher by reflection. Extension entries come from the parent loader's "ucp" field and
 * its "path" list. Application entries come from getURLs on this class's loader, or from
 * java.class.path when that call yields nothing. The reflection helpers log a warning and return
 * null on any exception, so a section that can't be read is dropped or replaced and the request
 * still succeeds.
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
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 框架指标（jar）<br>
 * 
 *
 */
@RestController
public class FrameworkStatsJarController extends AbstractFrameworkController {
  
    private static final Logger log = LoggerFactory.getLogger(FrameworkStatsJarController.class);
    
    private static final String PATH_WEB_ROOT="/stats/jar/web";
    
    private static final String PATH_JSON_ROOT="/stats/jar/json";
    
    /**
     * Taken from weaver.sapi.framework.stats.log.enabled, false when the property is absent; only
     * init reads it.
     */
    @Value(value="${weaver.sapi.framework.stats.log.enabled:false}")
    private boolean logEnabled;

    @Override
    @GetMapping(PATH_WEB_ROOT)
    protected void web(HttpServletResponse response, String param) {
        // The override only attaches the GET mapping; the page itself comes from the superclass.
        super.web(response, param);
    }

    @Override
    @ResponseBody
    @GetMapping(PATH_JSON_ROOT)
    protected List<TableRowData> json(String param){
        // The param argument is ignored, and the list is rebuilt on every call, so it shows the
        // loaders as they are at request time.
        return getTableRowDataList();
    }

    @Override
    public List<String> getPaths() {
        return Arrays.asList(PATH_WEB_ROOT,PATH_JSON_ROOT);
    }
    
    /**
     * The whole jar list goes into a single row, so the returned list always has exactly one
     * element.
     */
    private List<TableRowData> getTableRowDataList(){
        List<TableRowData> trdList =new ArrayList<TableRowData>();
        TableRowData trd =new TableRowData();
        trd.setBody(getJarList());
        trd.setTitle("StatsJar");
        trdList.add(trd);
        return trdList;
    }
    
    /**
     * 获取jar包列表<br>
     * 
     * @return
     */
    @SuppressWarnings("restriction")
	private List<String> getJarList(){
        // Sections are appended in the order bootstrap, ext, app, and each entry is numbered
        // within its own section; the second of five app entries, for example, reads "(2/5)app:"
        // followed by its URL.
        List<String> jarList=new ArrayList<String>();
        //bootstrap<br>
        //classloader
        try{
            // Launcher is a sun.misc class from JDK 8 and earlier, so it is looked up by name.
            // Catching Throwable keeps a missing class on newer JDKs from failing the request, and
            // the bootstrap section is then left out.
            URL[] urls = (URL[]) getMethodReturn(Class.forName("sun.misc.Launcher").getMethod("getBootstrapClassPath").invoke(null), "getURLs");
            for(int i=0;i<urls.length;i++){
                jarList.add("("+((i+1))+"/"+urls.length+")bootstrap:"+urls[i]);
            }
        }catch(Throwable e){
            // Any Throwable, including linkage errors from the reflective lookup, ends up here and
            // leaves the bootstrap section empty.
            log.warn("Can not get bootstrap classloader!",e);
        }
        //ext<br>
        //classloader 
        jarList.addAll(getJarList("ext", FrameworkStatsJarController.class.getClassLoader().getParent()));
        //app<br>
        //classloader
        jarList.addAll(getJarList("app"));
        // A section that could not be read adds nothing, so the result may be empty.
        return jarList;
    }
    
    /**
     * 获取jar列表（通过getURLs）<br>
     * 
     * @param classLoaderType
     * @return
     */
    private List<String> getJarList(String classLoaderType){
        List<String> jarList=new ArrayList<String>();
        // getURLs is looked up on the loader's runtime class. If it has none (the application
        // class loader of JDK 9+), findMethod returns null, the exception is caught in
        // getMethodReturn, and the entries are those of the class path the JVM was started with.
        Object[] jarObjects=(URL[]) getMethodReturn(FrameworkStatsJarController.class.getClassLoader(), "getURLs");
        // A null here means getURLs was absent or failed. The class path is then split on the
        // platform separator, and each entry becomes an absolute file URI, so "a.jar" with ":" as
        // separator and "lib/b.jar" gives two entries resolved against the working directory; the
        // array is Object[] so both the URL[] and these URIs fit.
        if(jarObjects==null) {
            jarObjects=Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(entry->new File(entry).toURI()).toArray();
        }
        for(int i=0;i<jarObjects.length;i++){
            jarList.add("("+((i+1))+"/"+jarObjects.length+")"+classLoaderType+":"+jarObjects[i]);
        }
        return jarList;
    }
    
    /**
     * 获取jar列表（通过ucp.path字段）<br>
     * 
     * @param classLoaderType
     * @param classLoader
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<String> getJarList(String classLoaderType,ClassLoader classLoader){
        List<String> jarList=new ArrayList<String>();
        // If the loader is null or lacks the field, the inner call returns null. The outer call on
        // null then fails inside getFieldValue and also returns null, which the check below turns
        // into an empty list.
        List<Object> jarObjects=(List<Object>) getFieldValue(getFieldValue(classLoader,"ucp"),"path");
        if(jarObjects==null||jarObjects.isEmpty()) {
            return Collections.emptyList();
        }
        for(int i=0;i<jarObjects.size();i++){
            jarList.add("("+((i+1))+"/"+jarObjects.size()+")"+classLoaderType+":"+jarObjects.get(i));
        }
        return jarList;
    }
    
    /**
     * 获取返回值<br>
     * 
     * @param obj
     * @param methodName
     * @return
     */
    private Object getMethodReturn(Object obj,String methodName){
        try{
            // findMethod searches the class and its superclasses for a no-argument method; when
            // none exists it returns null, and the NullPointerException on the next line is caught
            // below.
            Method method = ReflectionUtils.findMethod(obj.getClass(), methodName);
            boolean accessible = method.isAccessible();
            // Opening access lets non-public methods be invoked; the previous flag is put back
            // after a successful call.
            method.setAccessible(true);
            Object methodReturn =ReflectionUtils.invokeMethod(method, obj);
            method.setAccessible(accessible);
            return methodReturn;
        }catch(Exception e){
            // Failures are logged with an empty message and mapped to null, which callers treat as
            // "section unavailable".
            log.warn("",e);
            return null;
        }
    }

    /**
     * 获取字段值<br>
     * 
     * @param obj
     * @param fieldName
     * @return
     */
    private Object getFieldValue(Object obj,String fieldName){
        try{
            Field field=null;
            // For URLClassLoader subclasses the field is looked up on URLClassLoader itself,
            // because getDeclaredField sees only fields declared by that exact class, not
            // inherited ones.
            if(obj instanceof URLClassLoader) {
                try{
                    field=URLClassLoader.class.getDeclaredField(fieldName);
                }catch(Exception e){
                    //ignore
                }
            }
            // This is reached when the object isn't a URLClassLoader or URLClassLoader lacks the
            // field; a NoSuchFieldException here is caught below and yields null.
            if(field==null) {
                field=obj.getClass().getDeclaredField(fieldName);
            }
            boolean accessible = field.isAccessible();
            field.setAccessible(true);
            Object fieldValue =field.get(obj);
            field.setAccessible(accessible);
            return fieldValue;
        }catch(Exception e){
            log.warn("",e);
            return null;
        }
    }
    
    /**
     * 初始化<br>
     * 
     */
    @PostConstruct
    private void init(){
        try{
            if(logEnabled) {
                // Logs the same rows the JSON endpoint returns, prefixed with the endpoint path
                // under /sapi/framework.
                log.info("/sapi/framework"+PATH_JSON_ROOT+"\n"+getTableRowDataList());
            }
        }catch(Exception e){
            log.warn("log /sapi/framework"+PATH_JSON_ROOT+" fail! exception:{}",e);
        }
    }
}
