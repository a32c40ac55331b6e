/*
 * Retries MyBatis parsing that did not complete on the first attempt: whole mapper XML resources
 * queued in RETRY_MAPPER_LOCATION, and the pending result maps, cache refs, method resolvers and
 * statements that the Configuration keeps. Everything is static, and the BootStrapSwitchConstant
 * switch gates it. incompleteRetry runs one pass per call, or repeats passes until setResolve
 * finds nothing pending. Each pass re-parses the queued mappers first, then works through result
 * maps, cache refs, methods and statements in that order. clearAllIncomplete later empties
 * whatever is still pending, using the Configuration saved by the first incompleteRetry call.
 */
package org.apache.ibatis.builder.xml;

import org.springframework.weaver.constants.BootStrapSwitchConstant;
import com.zalmevel.framework.log.MyLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.builder.CacheRefResolver;
import org.apache.ibatis.builder.ResultMapResolver;
import org.apache.ibatis.builder.annotation.MethodResolver;
import org.apache.ibatis.session.Configuration;
import org.springframework.core.io.Resource;

/**
 * Mybatis 解析失败重试工具类
 */
public class IncompleteParseRetry {

    protected static final Log logger = LogFactory.getLog(IncompleteParseRetry.class);
    /**
     * mapper 解析时的锁
     */
    public static final Object PARSE_STATMENT_LOCK = new Object();
    /**
     * Each lock guards one pending collection while it is walked and shrunk. Code that
     * synchronizes on the same public object cannot change that collection at the same time.
     */
    public static final Object PARSE_CACHE_REFS_LOCK = new Object();
    public static final Object PARSE_RESULT_LOCK = new Object();
    public static final Object PARSE_METHOD_LOCK = new Object();

    /**
     * 若第一次加载 mapper 失败，则此处进行重试
     */
    public static final List<Resource> RETRY_MAPPER_LOCATION = new ArrayList<>();
    /**
     * 是否重试成功，若成功，则必须改为 true，以保证不进行无意义的等待循环
     */
    public static volatile boolean isResolve = false;
    /**
     * 重试次数
     */
    private static int errorCount = 0;

    /**
     * Set only while it is still null, so the first incompleteRetry call that gets past the switch
     * decides which Configuration clearAllIncomplete works on.
     */
    private static Configuration CONFIGURATION;

    /**
     * Empties all four pending collections without trying to resolve them, printing each size
     * first; anything still unresolved is dropped for good.
     */
    public static void clearAllIncomplete()
    {
        // Stays null if incompleteRetry never got past its switch, and then there is nothing to
        // clear.
        if (CONFIGURATION == null)
        {
            return;
        }

        Collection<XMLStatementBuilder> incompleteStatements = CONFIGURATION.getIncompleteStatements();
        Collection<MethodResolver> incompleteMethods = CONFIGURATION.getIncompleteMethods();
        Collection<ResultMapResolver> incompleteResultMap = CONFIGURATION.getIncompleteResultMaps();
        Collection<CacheRefResolver> incompleteCacheRef = CONFIGURATION.getIncompleteCacheRefs();

        if (CollectionUtils.isEmpty(incompleteStatements))
        {
            System.out.println("=========statements 未完成的长度未0，无需清除");
        } else
        {
            System.out.println("=========statements 仍未完成的长度为:" + incompleteStatements.size() + ", 此处为上下文初始化完成，在此彻底清除");
            incompleteStatements.clear();
        }

        if (CollectionUtils.isEmpty(incompleteMethods))
        {
            System.out.println("=========incompleteMethods 未完成的长度未0，无需清除");
        } else
        {
            System.out.println("=========incompleteMethods 仍未完成的长度为:" + incompleteMethods.size() + ", 此处为上下文初始化完成，在此彻底清除");
            incompleteMethods.clear();
        }

        if (CollectionUtils.isEmpty(incompleteResultMap))
        {
            System.out.println("=========incompleteResultMap 未完成的长度未0，无需清除");
        } else
        {
            System.out.println("=========incompleteResultMap 仍未完成的长度为:" + incompleteResultMap.size() + ", 此处为上下文初始化完成，在此彻底清除");
            incompleteResultMap.clear();
        }

        if (CollectionUtils.isEmpty(incompleteCacheRef))
        {
            System.out.println("=========incompleteCacheRef 未完成的长度未0，无需清除");
        } else
        {
            System.out.println("=========incompleteCacheRef 仍未完成的长度为:" + incompleteCacheRef.size() + ", 此处为上下文初始化完成，在此彻底清除");
            incompleteCacheRef.clear();
        }
    }
    /**
     * 执行失败重试
     *
     */
    public static void incompleteRetry(Configuration configuration, boolean isPreloadMapperSpace) {

        // With the parallel-parse switch off, nothing is retried and CONFIGURATION is not
        // recorded.
        if (!BootStrapSwitchConstant.IS_USE_PARALLEL_MYBATIS_PARSE) {
            return;
        }

        if (CONFIGURATION == null)
        {
            CONFIGURATION = configuration;
        }

        // Preload mode makes exactly one pass, with no retry counter and no setResolve check.
        if (isPreloadMapperSpace) {

            if (configuration == null) {
                return;
            }

            // Mappers are rebuilt first because they can add new pending elements; result maps and
            // cache refs then come before statements, which may refer to them.
            try {
                retryFailedBuilder(configuration);
                parsePendingResultMaps(configuration);
                parsePendingCacheRefs(configuration);
                parsePendingMethods(configuration);
                parsePendingStatements(configuration);

            } catch (Throwable e) {
                System.out.println("============isPreloadMapperSpace 重试Mybatis失败: " + e.getMessage());
                e.printStackTrace();
            }

            System.out.println("========addMapper并行重试已执行完成，最后一次重试后，仍然失败的statements数目为:" + configuration.getIncompleteStatements().size());
            // With no whole mapper left to re-parse, the statements still failing are dropped
            // rather than kept for a later pass.
            if (RETRY_MAPPER_LOCATION.isEmpty()) {
                System.out.println("=====mapper 重试长度已为0，证明未成功的statements将无需重试，将其清除");
                configuration.getIncompleteStatements().clear();
            } else {
                System.out.println("=====稍后重试这些statements");
            }

            return;
        }

        // Becomes true once a pass finds at least one queued mapper resource. It decides which
        // failure message is logged when the pass limit is hit.
        boolean isAllRetry = false;
        // Both flags are re-read on every pass; isResolve is volatile, so a true value set by
        // another thread also ends the loop.
        while (!isResolve && BootStrapSwitchConstant.IS_USE_PARALLEL_MYBATIS_PARSE) {

            if (configuration == null) {
                return;
            }

            // errorCount counts passes, successful ones included, and is only ever increased.
            // Starting from 0, passes run at 0 through 5, so at most six passes happen across all
            // calls; once it is 6, every later call returns here straight away.
            if (errorCount > 5) {
                // Whole mapper files still unparsed are reported first, ahead of the per-statement
                // case.
                if (!RETRY_MAPPER_LOCATION.isEmpty()) {
                    System.out.println("mybatis 重试整体解析失败");
                    MyLog.log("mybatis 重试整体解析失败");
                    return;
                }
                if (!isAllRetry) {
                    System.out.println("mybatis 没有进行整体重试，但是单个statement解析失败");
                    MyLog.log("mybatis 没有进行整体重试，但是单个statement解析失败");
                    return;
                }

                System.out.println("=========重试次数过多，暂时关闭日志，重试失败的内容请查看日志，等待addMapper的时候再进行重试");
                return;
            }

            try {
                // 解析各类元素
                boolean result = retryFailedBuilder(configuration);
                // Latches to true: a later pass with an empty queue returns false and must not
                // undo an earlier true.
                if (!isAllRetry) {
                    isAllRetry = result;
                }
                parsePendingResultMaps(configuration);
                parsePendingCacheRefs(configuration);
                parsePendingMethods(configuration);
                parsePendingStatements(configuration);
                // 判断是否已经完全解析成功
                setResolve(configuration);

            } catch (Throwable e) {
                System.out.println("============parallel add mapper 重试Mybatis失败: " + e.getMessage());
                e.printStackTrace();
            }
            // Incremented even after a pass throws or resolves everything, so each pass counts
            // toward the limit.
            errorCount++;
        }
        // Reset after the loop so a later call enters the loop again instead of treating the
        // earlier success as still in force.
        isResolve = false;
    }

    /**
     * 重试 XMLMapperBuilder
     *
     * @param configuration
     */
    private static boolean retryFailedBuilder(Configuration configuration) {
        // Set to true before each next(), so the result is true whenever the queue had any entry,
        // whether or not its parse succeeded.
        boolean result = false;
        Iterator<Resource> iter = RETRY_MAPPER_LOCATION.iterator();
        System.out.println("==========整体解析失败mapper长度:" + RETRY_MAPPER_LOCATION.size());
        while (iter.hasNext()) {
            try {
                result = true;
                Resource mapperLocation = iter.next();
                XMLMapperBuilder xmlMapperBuilder = new XMLMapperBuilder(mapperLocation.getInputStream(),
                        configuration, mapperLocation.toString(), configuration.getSqlFragments());
                xmlMapperBuilder.parse();
                // Only a resource that parsed without throwing is removed; a failing one stays
                // queued for the next pass.
                iter.remove();
            } catch (Throwable ex) {
                logger.error("===========retry failed xml builder is err", ex);
            }
        }

        return result;
    }

    /**
     * 重试未完成的 method 解析
     *
     * @param configuration
     */
    private static void parsePendingMethods(Configuration configuration)
    {
        Collection<MethodResolver> incompleteMethods = configuration.getIncompleteMethods();
        if (incompleteMethods == null || incompleteMethods.isEmpty()) {
            return;
        }
        // The emptiness check above runs outside the lock, so the collection may change between
        // that check and this point.
        synchronized (PARSE_METHOD_LOCK) {
            System.out.println("methods 重试长度：" + incompleteMethods.size());
            Iterator<MethodResolver> iter = incompleteMethods.iterator();
            while (iter.hasNext()) {
                try {
                    MethodResolver retry = iter.next();
                    if (retry != null) {
                        retry.resolve();
                    }
                    // Reached only when resolve did not throw, so failing resolvers remain and a
                    // null entry is simply discarded.
                    iter.remove();
                } catch (Throwable ex) {
                    logger.error("mybatis 重试methods失败", ex);
                }
            }
        }
    }

    /**
     *  先添加 resultMap，再添加 statement
     *
     * @param configuration
     */
    private static void parsePendingResultMaps(Configuration configuration) {
        Collection<ResultMapResolver> incompleteResultMaps = configuration.getIncompleteResultMaps();
        if (incompleteResultMaps == null || incompleteResultMaps.isEmpty()) {
            return;
        }
        synchronized (PARSE_RESULT_LOCK) {
            System.out.println("result map 重试长度：" + incompleteResultMaps.size());
            Iterator<ResultMapResolver> iter = incompleteResultMaps.iterator();
            while (iter.hasNext()) {
                try {
                    ResultMapResolver retry = iter.next();
                    if (retry != null) {
                        retry.resolve();
                    }
                    // As with methods, an entry that still throws stays in the collection and is
                    // tried again on the next pass.
                    iter.remove();
                } catch (Throwable ex) {
                    logger.error("mybatis 重试result map失败", ex);
                }
            }
        }
    }

    /**
     *  先添加  CacheRefResolver，再添加 statement
     *
     * @param configuration
     */
    private static void parsePendingCacheRefs(Configuration configuration) {
        Collection<CacheRefResolver> incompleteCacheRefs = configuration.getIncompleteCacheRefs();
        if (incompleteCacheRefs == null || incompleteCacheRefs.isEmpty()) {
            return;
        }
        synchronized (PARSE_CACHE_REFS_LOCK) {
            System.out.println("cache refs 重试长度:" + incompleteCacheRefs.size());
            Iterator<CacheRefResolver> iter = incompleteCacheRefs.iterator();
            while (iter.hasNext()) {
                try {
                    CacheRefResolver retry = iter.next();
                    if (retry != null) {
                        retry.resolveCacheRef();
                    }
                    // resolveCacheRef succeeding is the only way an entry leaves this collection,
                    // apart from null entries, which are dropped.
                    iter.remove();
                } catch (Throwable ex) {
                    logger.error("mybatis 重试cache refs失败", ex);
                }
            }
        }
    }

    /**
     * 先添加 resultMap，再添加  statement
     *
     * @param configuration
     */
    private static void parsePendingStatements(Configuration configuration) {
        Collection<XMLStatementBuilder> incompleteStatements = configuration.getIncompleteStatements();
        if (incompleteStatements == null || incompleteStatements.isEmpty()) {
            return;
        }
        // Statements are parsed last in a pass, after the result maps and cache refs they may
        // depend on have had their chance.
        synchronized (PARSE_STATMENT_LOCK) {
            System.out.println("statments 重试长度:" + incompleteStatements.size());
            Iterator<XMLStatementBuilder> iter = incompleteStatements.iterator();
            while (iter.hasNext()) {
                try {
                    XMLStatementBuilder retry = iter.next();
                    if (retry != null) {
                        // parseStatementNode re-parses the statement from its stored XML node; if
                        // it throws, the remove below is skipped and the builder stays pending.
                        retry.parseStatementNode();
                        iter.remove();
                    }
                } catch (Throwable ex) {
                    logger.error("mybatis 重试statements失败", ex);
                }
            }
        }
    }

    /**
     * 判断是否已经完全解析成功
     *
     * @param configuration
     */
    private static void setResolve(Configuration configuration) {
        Collection<MethodResolver> incompleteMethods = configuration.getIncompleteMethods();
        Collection<ResultMapResolver> incompleteResultMaps = configuration.getIncompleteResultMaps();
        Collection<CacheRefResolver> incompleteCacheRefs = configuration.getIncompleteCacheRefs();
        Collection<XMLStatementBuilder> incompleteStatements = configuration.getIncompleteStatements();
        // CollectionUtils.isEmpty treats null as empty, so a missing collection does not block
        // success; the mapper queue must also be empty.
        if (CollectionUtils.isEmpty(incompleteStatements)
                && CollectionUtils.isEmpty(incompleteMethods)
                && CollectionUtils.isEmpty(incompleteCacheRefs)
                && CollectionUtils.isEmpty(incompleteResultMaps)
                && CollectionUtils.isEmpty(RETRY_MAPPER_LOCATION)) {

            System.out.println("==============mybatis 失败重试完成");

            // This stops the loop in incompleteRetry after the current pass, and incompleteRetry
            // sets it back to false afterwards.
            isResolve = true;
        }
    }

}
