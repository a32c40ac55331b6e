package org.springframework.weaver.constants;

/**
 * Turns entries of switch.properties, plus one JVM system property, into boolean startup switches
 * that other code reads as constants. Each value is fetched once when the interface is
 * initialized, so later edits to the file or the property have no effect after that point. Most
 * switches are on only when their value equals exactly "true"; the parallel AOP switch is the one
 * that defaults to on when unset, and several switches also require the all-in-one system
 * property.
 */
public interface BootStrapSwitchConstant {

    /**
     * Matching uses equals, which is case-sensitive, so "True" or "TRUE" leaves a switch off.
     */
    String IS_OPEN = "true";
    String USE_AOP_ASPECTJ = BootStrapProperties.loadProperties("isUseAopAspectj");
    boolean IS_USE_AOP_ASPECTJ = (USE_AOP_ASPECTJ != null && USE_AOP_ASPECTJ.equals(IS_OPEN));

    // 此开关非通过配置文件开启，而是读取系统属性 weaver.allinone
    String ALL_IN_ONE = System.getProperty("weaver.allinone");
    // ALL IN ONE 开关
    boolean IS_ALL_IN_ONE = (ALL_IN_ONE != null && ALL_IN_ONE.equals(IS_OPEN));

    /**
     * The flags below that use IS_ALL_IN_ONE rely on it being declared above them, since interface
     * constants initialize in textual order and a forward reference would not compile.
     */
    String USE_PARALLEL_MYBATIS_PARSE = BootStrapProperties.loadProperties("isUseParallelMybatisParse");
    // 并行解析开关
    boolean IS_USE_PARALLEL_MYBATIS_PARSE = (USE_PARALLEL_MYBATIS_PARSE != null && USE_PARALLEL_MYBATIS_PARSE.equals(IS_OPEN));

    String USE_PARALLEL_RUNNER = BootStrapProperties.loadProperties("isUseParallelRunner");
    // 并行runner开关
    boolean IS_USE_PARALLEL_RUNNER = (USE_PARALLEL_RUNNER != null && USE_PARALLEL_RUNNER.equals(IS_OPEN));

    /**
     * Example: absent key gives on, "true" gives on, while "false", "yes" or "TRUE" give off.
     */
    String USE_PARALLEL_AOP = BootStrapProperties.loadProperties("isUseParallelAop");
    // AOP是否并行初始化开关，未配置时默认开启
    boolean IS_USE_PARALLEL_AOP = (USE_PARALLEL_AOP == null || USE_PARALLEL_AOP.equals(IS_OPEN));

    /**
     * Needs both -Dweaver.allinone=true and isUseCacheFilterType=true; with only the file entry
     * set, the switch stays off.
     */
    String USE_CACHE_FILTER_TYPE = BootStrapProperties.loadProperties("isUseCacheFilterType");
    // 缓存FilterType开关
    boolean IS_USE_CACHE_FILTER_TYPE = (IS_ALL_IN_ONE && USE_CACHE_FILTER_TYPE != null && USE_CACHE_FILTER_TYPE.equals(IS_OPEN) );

    String USE_BIND_TYPE_CACHE = BootStrapProperties.loadProperties("isUseBindTypeCache");
    // 缓存BindType开关
    boolean IS_USE_BIND_TYPE_CACHE = (USE_BIND_TYPE_CACHE != null && USE_BIND_TYPE_CACHE.equals(IS_OPEN) );

    String USE_PARALLEL_SMART_SINGLETON = BootStrapProperties.loadProperties("isUseParallelSmartSingleton");
    // 开启并行 SmartSingleton 开关
    boolean IS_USE_PARALLEL_SMART_SINGLETON = (USE_PARALLEL_SMART_SINGLETON != null && USE_PARALLEL_SMART_SINGLETON.equals(IS_OPEN));

    String USE_PARALLEL_ADD_MAPPER = BootStrapProperties.loadProperties("isUseParallelAddMapper");
    // 开启并行 AddMapper 开关
    boolean IS_USE_PARALLEL_ADD_MAPPER = (USE_PARALLEL_ADD_MAPPER != null && USE_PARALLEL_ADD_MAPPER.equals(IS_OPEN));

    // finishRefresh 异步开关
    String USE_ASYNC_FINISH_REFRESH = BootStrapProperties.loadProperties("isUseAsyncFinishRefresh");
    /**
     * Gated on IS_ALL_IN_ONE like the FilterType cache switch, so it stays off without the system
     * property.
     */
    boolean IS_USE_ASYNC_FINISH_REFRESH = (IS_ALL_IN_ONE && USE_ASYNC_FINISH_REFRESH != null && USE_ASYNC_FINISH_REFRESH.equals(IS_OPEN));

    // 异步缓存 FactoryBean 开关
    String USE_ASYNC_CACHE_FACTORY_BEAN = BootStrapProperties.loadProperties("isUseAsyncCacheFactoryBean");
    boolean IS_USE_ASYNC_CACHE_FACTORY_BEAN = (USE_ASYNC_CACHE_FACTORY_BEAN != null && USE_ASYNC_CACHE_FACTORY_BEAN.equals(IS_OPEN));

    // Dubbo并行化开关
    String USE_DUBBO_PARALLEL = BootStrapProperties.loadProperties("isUseDubboParallel");
    /**
     * Also off unless the all-in-one system property is "true", whatever the file says.
     */
    boolean IS_USE_DUBBO_PARALLEL = (IS_ALL_IN_ONE && USE_DUBBO_PARALLEL != null && USE_DUBBO_PARALLEL.equals(IS_OPEN));

    // 预加载资源开关
    String OPEN_PRE_LOAD_RESOURCES = BootStrapProperties.loadProperties("isOpenPreloadResources");
    boolean IS_OPEN_PRE_LOAD_RESOURCES = (OPEN_PRE_LOAD_RESOURCES != null && OPEN_PRE_LOAD_RESOURCES.equals(IS_OPEN));

    // 懒加载 bean 缓存开关
    String OPEN_LAZY_BEAN_CACHE = BootStrapProperties.loadProperties("isOpenLazyBeanCache");
    boolean IS_OPEN_LAZY_BEAN_CACHE = (OPEN_LAZY_BEAN_CACHE != null && OPEN_LAZY_BEAN_CACHE.equals(IS_OPEN));

}
