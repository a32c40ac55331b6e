/*
 * Collects the names of changed property parsers in a shared static set and later reparses them in
 * one batch. Callers add names with addParser. updateRestPathConfig snapshots the set, runs each
 * matching parser from the given map, clears the path cache, then removes only the snapshot names,
 * so names added during the run stay pending for the next call.
 */
package com.zalmevel.framework.remote.service;

import com.zalmevel.framework.remote.parser.PropertiesParser;
import com.zalmevel.framework.remote.ribbon.balancer.QueryServiceClientImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigChangeEventService {

    private static final Logger log = LoggerFactory.getLogger(ConfigChangeEventService.class);

    /**
     * The synchronized wrapper makes addParser wait while updateRestPathConfig copies the set,
     * since that copy holds the set's lock.
     */
    private static volatile Set<String> changeParser = Collections.synchronizedSet(new HashSet<>());

    /**
     * The method is synchronized on the class, so two batch runs never overlap, while addParser
     * only waits on the set's own lock.
     */
    public static synchronized void updateRestPathConfig(Map<String, PropertiesParser> parserMap) {
        Set<String> pending;
        synchronized (changeParser) {
            pending = new HashSet<>(changeParser);
        }
        try {
            pending.forEach(item -> {
                PropertiesParser parser = parserMap.get(item);
                try {
                    // Any Throwable from one parser is logged with its message only and the loop
                    // goes on, so one failing parser does not stop the others.
                    parser.doParse();
                } catch (Throwable ex) {
                    log.error("Rest change config failed.err==>{}", ex.getMessage());
                }
            });
            // The path cache is cleared only after every pending parser has been tried, including
            // ones that failed.
            QueryServiceClientImpl.cleanPathCache();
        } catch (Throwable e) {
            return;
        } finally {
            changeParser.removeAll(pending);
        }
    }


    public static void addParser(String parserName) {
        changeParser.add(parserName);
    }

    public static Set<String> getParser() {
        return changeParser;
    }

    public static void cleanParser() {
        changeParser.clear();
    }
}
