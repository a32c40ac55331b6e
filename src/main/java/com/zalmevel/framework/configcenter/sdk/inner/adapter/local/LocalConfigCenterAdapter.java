/*
 * Serves and edits configuration kept as local properties files, implementing the config-center
 * adapter without a remote server. getConfig builds a comma-joined list of up to two directories
 * (a configured local path, then the classpath root's weaver/config/config-center folder) and
 * reads from the first that yields properties. addOrUpdateConfig picks one existing file in a
 * similar order, merges the given key-value pairs into its text and rewrites it only when the text
 * changed. One fair read-write lock per instance lets reads run together while a write excludes
 * them. Listener registration, server-address lookups and request-based updates do nothing or
 * return null.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.local;

import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.UpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapter;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterDataChangeListener;
import com.zalmevel.framework.configcenter.sdk.inner.util.ConfigContentFileUtil;
import com.zalmevel.framework.configcenter.sdk.inner.util.PropertiesUtil;
import com.zalmevel.framework.configcenter.sdk.inner.util.SecurityUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalConfigCenterAdapter implements ConfigCenterAdapter {

    private static final Logger log = LoggerFactory.getLogger(LocalConfigCenterAdapter.class);

    /**
     * Fair mode hands the lock to the longest-waiting thread, so a file rewrite is not starved by
     * a steady stream of getConfig readers.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * Registers nothing: the listener is discarded and never called by this class.
     */
    @Override
    public void addListener(String dataId, ConfigCenterDataChangeListener listener) {
        return;
    }

    @Override
    public String getConfigByServerAddress(GetConfigRequest request) {
        return null;
    }

    @Override
    public Map<String, String> getConfigMapByServerAddress(GetConfigRequest request) {
        return null;
    }

    @SneakyThrows
    @Override
    public void addOrUpdateConfig(String dataId, Map<String, String> propertyInfoMap) {
        // The dataId goes through SecurityUtil.fileCheck before the lock is taken and before it is
        // joined into any path.
        SecurityUtil.fileCheck(dataId);
        // Exclusive lock so this read-modify-write cannot interleave with another writer or a
        // reader; the finally block releases it on every exit, including the early return.
        lockX();
        try {
            String configLocalPath = ConfigCenterAdapterConfig.getConfig().getConfigCenterLocalPath();
            //获取项目resources资源的绝对目录路径例如：D:/programe/project/config-center-sdk/target/classes/
            String resourcePath = URLDecoder.decode(LocalConfigCenterAdapter.class.getResource("/").getPath(), "UTF-8");
            //文件路径[格式：例如：D:/temp/weaver/config/config-center/web.xml]
            String dataIdPath = getDataIdPath(configLocalPath, resourcePath, dataId);
            File file = new File(dataIdPath);
            // The method never creates a file; entries can only be changed in a file that already
            // exists.
            if (!file.exists()) {
                log.error("{} not exists ", dataIdPath);
                throw new RuntimeException(dataIdPath + " not exists ");
            }
            String content = FileUtils.readFileToString(file, "UTF-8");
            // handleContent derives the new file text from the old text and the map; the equality
            // check skips the write when nothing differs.
            String newContent = PropertiesUtil.handleContent(content, propertyInfoMap);
            if (Objects.equals(content, newContent)) {
                log.info(dataId + " content not change");
                return;
            }
            // Overwrites the whole file in UTF-8, since append is false.
            FileUtils.writeStringToFile(file, newContent, "UTF-8", false);
        } finally {
            unLockX();
        }
    }

    @Override
    public void updateConfig(UpdateConfigRequest updateConfigRequest) {
        return;
    }

    @Override
    public void batchUpdateConfig(BatchUpdateConfigRequest batchUpdateConfigRequest) {
        return;
    }

    @Override
    public Map<String, String> getConfig(String dataId, String propertyKey) {
        SecurityUtil.fileCheck(dataId);
        // Shared lock: concurrent getConfig calls proceed together but wait while
        // addOrUpdateConfig holds the write lock.
        lockS();
        try {
            String localPath = getLocalPath();
            // With no configured local path there is one element; otherwise two, e.g.
            // "/data/cfg,/app/classes/weaver/config/config-center".
            String[] pathArr = localPath.split(",");
            String path1 = pathArr[0];

            //优先path1作为数据路径底
            Properties properties = ConfigContentFileUtil.loadConfig(path1, dataId, false);
            // Single-directory case: whatever loadConfig returned is converted, and null becomes
            // an empty map.
            if (pathArr.length == 1) {
                return convertPropertiesToMap(properties, propertyKey);
            }
            String path2 = pathArr[1];
            // Falls back to the classpath directory only when the first load returned null; an
            // empty but non-null result is used as is.
            if (Objects.isNull(properties)) {
                properties = ConfigContentFileUtil.loadConfig(path2, dataId, true);
            }
            return convertPropertiesToMap(properties, propertyKey);
        } finally {
            unLockS();
        }
    }

    /**
     * path1 is the configured directory, path2 the decoded classpath root. Example: path1
     * "/data/cfg", dataId "web.properties" gives "/data/cfg/web.properties" if it exists, else
     * "/app/classes/weaver/config/config-center/web.properties" for root "/app/classes/".
     */
    private String getDataIdPath(String path1, String path2, String dataId) {
        //未配置本地路径时使用资源根路径
        if (StringUtils.isBlank(path1)) {
            return buildDataIdPath(path2, dataId);
        }
        // A comma would clash with the comma-joined list format built by getLocalPath, so such a
        // value is rejected.
        if (path1.contains(",")) {
            throw new RuntimeException("参数错误");
        }
        String dataIdPath = path1 + File.separator + dataId;
        File file = new File(dataIdPath);
        if (file.exists()) {
            return dataIdPath;
        }
        return buildDataIdPath(path2, dataId);
    }

    /**
     * URL-decoding turns escapes such as %20 in the classpath root into real characters;
     * SneakyThrows lets the checked encoding exception escape undeclared.
     */
    @SneakyThrows
    private String getLocalPath() {
        String localPath = ConfigCenterAdapterConfig.getConfig().getConfigCenterLocalPath();
        if (StringUtils.isBlank(localPath)) {
            //配置格式：{资源根路径}/weaver/config/config-center
            return URLDecoder.decode(LocalConfigCenterAdapter.class.getResource("/").getPath(), "UTF-8") + "weaver" + File.separator + "config" + File.separator + "config-center";
        }
        if (localPath.contains(",")) {
            throw new RuntimeException("参数错误");
        }
        //配置格式：{本地配置路径} + "," + {资源根路径}/weaver/config/config-center
        return localPath + "," + URLDecoder.decode(LocalConfigCenterAdapter.class.getResource("/").getPath(), "UTF-8") + "weaver" + File.separator + "config" + File.separator + "config-center";
    }

    /**
     * 将Properties类型转换为Map类型
     *
     * @param properties  配置属性，为空时返回空Map
     * @param propertyKey 指定的属性键，为空时转换全部属性
     * @return 转换后的Map
     */
    private Map<String, String> convertPropertiesToMap(Properties properties, String propertyKey) {
        // A fresh mutable map is returned in every case, so callers never receive null.
        Map<String, String> resultMap = new HashMap<>();
        if (Objects.isNull(properties)) {
            return resultMap;
        }
        if (StringUtils.isNotBlank(propertyKey)) {
            if (properties.containsKey(propertyKey)) {
                resultMap.put(propertyKey, properties.getProperty(propertyKey));
            }
        } else {
            // Iterates keySet, which holds only this object's own entries and not defaults,
            // casting each key to String.
            properties.keySet().forEach((key) -> resultMap.put((String) key, properties.getProperty((String) key)));
        }
        return resultMap;
    }

    /**
     * Relies on configPath ending with a separator, as the getResource("/") root does:
     * "/app/classes/" becomes "/app/classes/weaver/config/config-center/web.properties".
     */
    private String buildDataIdPath(String configPath, String dataId) {
        return configPath + "weaver" + File.separator + "config" + File.separator + "config-center" + File.separator + dataId;
    }

    /**
     * lockX/unLockX and lockS/unLockS must be paired in finally blocks, because
     * ReentrantReadWriteLock throws when a thread unlocks a lock it does not hold.
     */
    private void lockX() {
        lock.writeLock().lock();
    }

    private void unLockX() {
        lock.writeLock().unlock();
    }

    private void lockS() {
        lock.readLock().lock();
    }

    private void unLockS() {
        lock.readLock().unlock();
    }
}
