/*
 * Exercises four helpers directly, without a Spring context: an LFU map from LFUCacheFactory, the
 * MyBatis incomplete-statement retry, the OptExecutor task runner and OptDict word lists. Each
 * test builds its own objects, with one exception. IncompleteParseRetry.RETRY_MAPPER_LOCATION is
 * static and shared, so the retry test must leave it empty, and it asserts that it does.
 */
package com.zalmevel.framework;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalmevel.framework.memory.mycache.LFUCacheFactory;
import com.zalmevel.framework.optimizer.common.dict.OptDict;
import com.zalmevel.framework.optimizer.common.executor.OptExecutor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.builder.xml.IncompleteParseRetry;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.session.Configuration;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;

/**
 * Helpers of the base parts that nothing in the program starts yet (their callers were patched Spring/MyBatis
 * classes): LFU cache (009), MyBatis parse retry and optimizer helpers (001).
 */
class BaseHelpersTest {

    @Test
    @SuppressWarnings("unchecked")
    void lfuCacheEvictsLeastUsedAndAgesCounts() {
        // Capacity 3. Trace: a, b and c are added, then a is read twice and c once. That leaves b
        // with no reads, so b is removed when d arrives. Next, d has just been added and never
        // read, so it is the least used and gives way to e, even though it is the newest key.
        Map<String, String> cache = LFUCacheFactory.newCacheMap("lfu", 3);
        cache.put("a", "1");
        cache.put("b", "2");
        cache.put("c", "3");
        cache.get("a");
        cache.get("a");
        cache.get("c");
        cache.put("d", "4");
        assertThat(cache).containsOnlyKeys("a", "c", "d");
        cache.put("e", "5");
        assertThat(cache).containsOnlyKeys("a", "c", "e");

        // ageMax 4, reduceFactor 4: once "a" reaches 4 uses every count drops to a quarter, so the newer hot key wins
        Map<String, String> aged = LFUCacheFactory.newCacheMap("aged", 2, 4, 4);
        aged.put("a", "1");
        aged.get("a");
        aged.get("a");
        aged.put("b", "2");
        aged.get("a");
        aged.get("b");
        aged.get("b");
        // Without ageing, a's three reads would outrank b's two, and b would be removed here. The
        // expected survivors b and c show that the counts were cut after a's fourth use, which
        // left b ahead.
        aged.put("c", "3");
        assertThat(aged).containsOnlyKeys("b", "c");
    }

    /**
     * Prepended to each mapper string so that XMLMapperBuilder receives a standard mapper document
     * with its DTD declaration.
     */
    private static final String DOCTYPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE mapper PUBLIC "
            + "\"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\">\n";

    @Test
    void incompleteStatementIsRetriedOnceItsMapperIsRetried() throws Exception {
        Configuration configuration = new Configuration();
        // Mapper a refers to resultMap b.row, which no loaded mapper defines yet. MyBatis
        // therefore parks the select among the configuration's incomplete statements instead of
        // failing the parse.
        String a = DOCTYPE + "<mapper namespace=\"a\"><select id=\"find\" resultMap=\"b.row\">select 1</select></mapper>";
        new XMLMapperBuilder(new ByteArrayInputStream(a.getBytes(StandardCharsets.UTF_8)), configuration, "a.xml",
                configuration.getSqlFragments()).parse();
        assertThat(configuration.getIncompleteStatements()).hasSize(1);

        // the mapper that failed on first load waits in RETRY_MAPPER_LOCATION (switch isUseParallelMybatisParse, switch.properties)
        String b = DOCTYPE + "<mapper namespace=\"b\"><resultMap id=\"row\" type=\"map\"/></mapper>";
        IncompleteParseRetry.RETRY_MAPPER_LOCATION.add(new ByteArrayResource(b.getBytes(StandardCharsets.UTF_8), "b.xml"));
        // Expected to parse the queued b.xml, drain the queue, and then resolve the parked select
        // against the new b.row.
        IncompleteParseRetry.incompleteRetry(configuration, false);

        assertThat(IncompleteParseRetry.RETRY_MAPPER_LOCATION).isEmpty();
        assertThat(configuration.getIncompleteStatements()).isEmpty();
        assertThat(configuration.getMappedStatement("a.find").getResultMaps().get(0).getId()).isEqualTo("b.row");
    }

    @Test
    void optExecutorRunsAsyncTasksUntilAwaitAndSyncTasksOnTheCaller() {
        // The 20 submits are expected to run off the caller's thread. await blocks until all of
        // them have finished, so the count reads exactly 20.
        OptExecutor async = OptExecutor.getExecutor("test-async");
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 20; i++) {
            async.submit(done::incrementAndGet);
        }
        async.await();
        assertThat(done).hasValue(20);
        async.submit(() -> {
            throw new IllegalStateException("task failed");
        });
        // A task's exception surfaces from await, wrapped, with the IllegalStateException as its
        // cause.
        assertThatThrownBy(async::await).hasCauseInstanceOf(IllegalStateException.class);
        // the failure is reported once: a later await waits on the new tasks only
        async.submit(done::incrementAndGet);
        async.await();
        assertThat(done).hasValue(21);
        async.shutdownNow();

        // A one-element array serves as a holder, because the lambda can only capture effectively
        // final locals. The executor built with true is expected to run the task on the calling
        // thread before submit returns.
        Thread[] ranOn = new Thread[1];
        new OptExecutor("test-sync", 1, true).submit(() -> ranOn[0] = Thread.currentThread());
        assertThat(ranOn[0]).isSameAs(Thread.currentThread());
    }

    @Test
    void optDictReadsTrimmedWordsFromTheDictFolder() {
        // Expects the two entries of words.txt with surrounding blanks removed. For a file that is
        // not there, it expects an empty result, not an exception.
        assertThat(OptDict.getDict("words.txt")).containsExactlyInAnyOrder("alpha", "beta");
        assertThat(OptDict.getDict("missing.txt")).isEmpty();
    }
}
