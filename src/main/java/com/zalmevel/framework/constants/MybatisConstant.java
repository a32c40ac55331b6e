/*
 * Shared static state for MyBatis mapper building: per-thread slots for the current mapper class,
 * model class, table info, script method, builder assistant, script, statement id and namespace,
 * plus process-wide maps and a lock object. Nothing in this class sets or reads the thread slots
 * itself, so callers must set and clear them on the same thread.
 */
package com.zalmevel.framework.constants;

import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.metadata.TableInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;

public class MybatisConstant {

    // 线程私有变量
    public static ThreadLocal<Boolean> isRealExeSql = new ThreadLocal<>();
    public static ThreadLocal<Class<?>> mapperClassLocal = new ThreadLocal<>();
    public static ThreadLocal<Class<?>> modelClassLocal = new ThreadLocal<>();
    public static ThreadLocal<TableInfo> tableInfoLocal = new ThreadLocal<>();
    public static ThreadLocal<AbstractMethod> scriptMethodLocal = new ThreadLocal<>();
    public static ThreadLocal<MapperBuilderAssistant> builderAssistantLocal = new ThreadLocal<>();
    public static ThreadLocal<String> scriptLocal = new ThreadLocal<>();
    public static ThreadLocal<String> statementIdLocal = new ThreadLocal<>();
    public static ThreadLocal<String> namespaceLocal = new ThreadLocal<>();

    /**
     * Starts true and, being public, can be changed by direct assignment as well as through
     * setIsXmlInitOver.
     */
    public static boolean IS_XML_INIT_OVER = true;                                 // XMLMapperBuilder解析是否完成

    public static final Map<String, XMLMapperBuilder> BIND_MAP = new ConcurrentHashMap<>();    // 内存缓存

    public static ThreadLocal threadMapLocal = new ThreadLocal();

    /**
     * A plain Object whose only role is to serve as a monitor for synchronized blocks.
     */
    public static final Object PUT_STATEMENT_LOCK = new Object();

    public static boolean isIsXmlInitOver() {
        return IS_XML_INIT_OVER;
    }

    public static void setIsXmlInitOver(boolean isXmlInitOver) {
        MybatisConstant.IS_XML_INIT_OVER = isXmlInitOver;
    }

    public static Map<String, XMLMapperBuilder> getBindMap() {
        return BIND_MAP;
    }

    /**
     * Merges data into the existing map instead of replacing it: keys already present are
     * overwritten and the rest are kept.
     */
    public static void setBindMap(Map<String, XMLMapperBuilder> data) {
        BIND_MAP.putAll(data);
    }


    /**
     * ConcurrentHashMap rejects null keys and null values, so neither can be stored here.
     */
    public static ConcurrentHashMap<String, String> outterSql = new ConcurrentHashMap<>();


}
