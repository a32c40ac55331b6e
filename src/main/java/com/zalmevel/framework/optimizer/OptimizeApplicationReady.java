/*
 * Clears memory once the Spring application is ready, but only when the context has a parent,
 * spring.application.name is set and the static MyBatis low-memory flag is on. It makes two
 * immediate clearing calls, then starts one background daemon thread that repeats a cleanup pass
 * every minute. Each pass trims oversized thread pool task queues and empties Dubbo service
 * definitions, the MyBatis-Plus BIND_MAP and Tomcat's FILE_CACHE, all reached by reflection. Each
 * step has its own try, so a missing class or field only prints a stack trace and the later steps
 * still run.
 */
package com.zalmevel.framework.optimizer;

import com.zalmevel.framework.memory.MemoryReduceConfig;
import com.zalmevel.framework.memory.mycache.LFUCacheFactory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.util.StringUtils;

public class OptimizeApplicationReady implements ApplicationListener<ApplicationReadyEvent>, Ordered {


    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        String applicationName = event.getApplicationContext().getEnvironment().getProperty("spring.application.name");
        // StringUtils.isEmpty is true for null or "", so a root context without a parent, or an
        // unset or empty name, returns without doing anything.
        if (null != event.getApplicationContext().getParent() && !StringUtils.isEmpty(applicationName)) {
            handler(event);
        } else {
            return;
        }
    }

    static boolean hasInit = false;

    public void handler(ApplicationReadyEvent event) {
        if (!MemoryReduceConfig.isMybatisLowMemMode) {
            return;
        }
        System.out.println("OptimizeApplicationReady:reduce memory");
        //mybatis优化
        DynamicSqlSource.doClear();
        //只保留有效的缓存
        LFUCacheFactory.enable();

        // The flag is static, so a later ready event repeats the two clearing calls above but
        // never starts a second cleaner thread.
        if (!hasInit) {
            hasInit = true;
            Thread cleaner = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        //检查线程池任务队列
                        try {
                            Class cls = Class.forName("java.util.concurrent.ThreadPoolExecutor");
                            Field field = cls.getField("allThreadPoolExecutor");
                            // Passing null to get reads the field as a static field; the cast to a
                            // queue of weak references is unchecked.
                            ConcurrentLinkedQueue<WeakReference<ThreadPoolExecutor>> queue = (ConcurrentLinkedQueue<WeakReference<ThreadPoolExecutor>>) field.get(null);
                            System.out.println();
                            System.out.println("OptimizeApplicationReady:ThreadPoolExecutor resize size=" + queue.size() + ":" + new Date());
                            for (WeakReference<ThreadPoolExecutor> ref : queue) {
                                // Entries whose executor has already been garbage collected are
                                // skipped.
                                if (ref.get() != null) {
                                    ThreadPoolExecutor executor = ref.get();
                                    BlockingQueue<Runnable> myQueue = executor.getQueue();
                                    // For example, 150 queued tasks only print the executor, while
                                    // 6000 print it and then discard all 6000 tasks, which never
                                    // run.
                                    if (myQueue.size() > 100) {
                                        System.out.println("OptimizeApplicationReady:ThreadPoolExecutor=" + executor);
                                        if (myQueue.size() > 5000) {
                                            //限制任务队列不能超出5000，超出的立即清理
                                            myQueue.clear();
                                        }
                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //清理dubbo元数据
                        try {
                            Class cls = Class.forName("org.apache.dubbo.metadata.WritableMetadataService");
                            Method method = cls.getMethod("getDefaultExtension");
                            Object obj = method.invoke(null);
                            // getDeclaredField sees only fields declared on the concrete runtime
                            // class, not inherited ones, and setAccessible is needed because such
                            // a field may be non-public.
                            Field field = obj.getClass().getDeclaredField("serviceDefinitions");
                            field.setAccessible(true);
                            Map map = (Map) field.get(obj);
                            System.out.println("OptimizeApplicationReady:clear WritableMetadataService.serviceDefinitions size=" + map.size());
                            map.clear();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //定期清理mybatis plus的BIND_MAP
                        try {
                            Class cls = Class.forName("com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean");
                            // getField finds only public fields, and get(null) needs the field to
                            // be static.
                            Field field = cls.getField("BIND_MAP");
                            Map map = (Map) field.get(null);
                            System.out.println("OptimizeApplicationReady:clear MybatisSqlSessionFactoryBean.BIND_MAP size=" + map.size());
                            map.clear();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //清理tomcat文件缓存
                        try {
                            Class cls = Class.forName("org.apache.catalina.webresources.StandardRoot");
                            Field field = cls.getField("FILE_CACHE");
                            Map map = (Map) field.get(null);
                            System.out.println("OptimizeApplicationReady:clear StandardRoot.FILE_CACHE size=" + map.size());
                            map.clear();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // This waits 60,000 ms, one minute, between passes.
                            Thread.sleep(1000 * 60);
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread, since the exception leaves run.
                            throw new RuntimeException(e);
                        }


                    }
                }
            });
            // As a daemon, the thread does not keep the JVM alive at shutdown.
            cleaner.setDaemon(true);
            cleaner.start();
        }
    }


    @Override
    public int getOrder() {
        // Integer.MAX_VALUE is the lowest precedence, so this listener is ordered after listeners
        // with smaller order values.
        return Integer.MAX_VALUE;
    }
}
