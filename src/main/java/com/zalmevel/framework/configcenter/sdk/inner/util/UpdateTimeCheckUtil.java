/*
 * Throttles rapid repeated updates per dataId: addUpdateInfo stamps the update time, and
 * checkUpdateTime sleeps 1 s if that stamp is under 2 s old, then removes it, so a later check
 * does not wait unless a new stamp is added.
 */
package com.zalmevel.framework.configcenter.sdk.inner.util;

import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

/**
 * @Description 更新时间检查
 */
public class UpdateTimeCheckUtil {

    private static ConcurrentHashMap<String, Long> dataIdUpdateMap = new ConcurrentHashMap<>();

    @SneakyThrows
    public static void checkUpdateTime(String dataId) {
        if (dataIdUpdateMap.containsKey(dataId)) {
            //节点发生数据更新频率过快，下次push任务消费时间为当前时间+1s
            long time = System.currentTimeMillis() - dataIdUpdateMap.get(dataId);
            if (time < 2000) {
                Thread.sleep(1000);
            }
            dataIdUpdateMap.remove(dataId);
        }
    }

    public static void addUpdateInfo(String dataId) {
        dataIdUpdateMap.put(dataId, System.currentTimeMillis());
    }
}
