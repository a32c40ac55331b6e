/*
 * Loads word lists from classpath files under /_opt_/dict/ and caches each one as a set of trimmed
 * lines keyed by file name. After the first load the set is served from the map. Two threads that
 * miss at once may each read the file, and the later put wins.
 */
package com.zalmevel.framework.optimizer.common.dict;

import com.zalmevel.framework.optimizer.common.cache.OptCache;
import com.zalmevel.framework.optimizer.common.log.OptLog;
import com.zalmevel.framework.optimizer.common.utils.OptFileUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * 管理项目中需要用到的具有一点特殊性的词典，这些词典并不想固化到代码中，但在代码中又极其重要，因此放到配置中放在一个地方管理可读性显然要强很多
 */
public class OptDict {

    /** 词典缓存 */
    private static Map<String, Set<String>> dictCacheMap = new ConcurrentHashMap<>();

    /**
     * 获取指定词典
     * @param fileName 词典文件名称
     * @return 词典
     */
    public static Set<String> getDict(String fileName){
        Set<String> set = dictCacheMap.get(fileName);
        if (set != null) {
            return set;
        }
        // A missing file yields an empty list, so an empty set is cached and the file is not
        // looked up again.
        List<String> list = OptFileUtils.readLines(OptFileUtils.DICT, fileName);
        // Duplicates collapse after trimming, so "a" and " a " become one entry; a blank line
        // becomes the empty string.
        set = list.stream().filter(it -> it != null).map(it -> it.trim()).collect(Collectors.toSet());
        dictCacheMap.put(fileName, set);
        return set;
    }

    public static void print() {
        OptLog.log(OptCache.class, "***************************Optimizer Dict Start***************************");
        if (!dictCacheMap.isEmpty()) {
            OptLog.log(OptCache.class, "* dict size : " + dictCacheMap.size());
            for (Map.Entry<String, Set<String>> entry : dictCacheMap.entrySet()) {
                OptLog.log(OptCache.class, "*   =>" + entry.getKey() + " : " + entry.getValue().size());
            }
        }
        OptLog.log(OptCache.class, "***************************Optimizer Dict Stop ***************************");
    }

}
