/*
 * Static entry point over the config service from ConfigCenterServiceFactory. Writes send property
 * maps or content strings through EncryptUtil with its encrypt flag set to true before sending
 * them. Reads send fetched results back through EncryptUtil with the flag set to false. Calls that
 * take a request object first call setSecretMode, so the mode EncryptUtil holds is in place before
 * any content is processed in the same call. Read methods throw RuntimeException on a blank dataId
 * before any service is created. The map-based writes go through ConfigCenterLockAdapter instead
 * of the factory's service.
 */
package com.zalmevel.framework.configcenter.sdk.client;

import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;
import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterTypeEnum;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.SecretContentRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.UpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterDataChangeListener;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterLockAdapter;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterServiceFactory;
import com.zalmevel.framework.configcenter.sdk.inner.util.EncryptUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 统一配置中心工具类
 *
 */
public class ConfigCenterClient {

    /**
     * 新增或更新配置
     *
     * @param dataId
     * @param propertyInfoMap
     */
    public static void addOrUpdateConfig(String dataId, Map<String, String> propertyInfoMap) {
        //先对需要加密和已加密的项进行处理
        EncryptUtil.parsePropertyInfoMap(propertyInfoMap, true);
        // The same map instance handed to parsePropertyInfoMap is passed on here, so whatever that
        // call did to the caller's map is what gets stored; caching is always requested in this
        // overload.
        ConfigCenterLockAdapter.addOrUpdateConfig(dataId, propertyInfoMap, Boolean.TRUE);
    }

    /**
     * 新增或更新配置
     *
     * @param dataId
     * @param propertyInfoMap
     * @param cacheEnabled
     */
    public static void addOrUpdateConfig(String dataId, Map<String, String> propertyInfoMap, boolean cacheEnabled) {
        //先对需要加密和已加密的项进行处理
        EncryptUtil.parsePropertyInfoMap(propertyInfoMap, true);
        // Same as the two-argument form, except the caller chooses whether the lock adapter caches
        // the write.
        ConfigCenterLockAdapter.addOrUpdateConfig(dataId, propertyInfoMap, cacheEnabled);
    }

    /**
     * Decrypts with the three-argument parsePropertyInfoMap, so the decrypt cache setting is
     * whatever EncryptUtil uses by default; the overload taking useDecryptCache makes it explicit.
     */
    public static Map<String, String> getConfig(String dataId, String propertyKey) {
        if (StringUtils.isBlank(dataId)) {
            throw new RuntimeException("参数错误");
        }
        // Decryption has to come after the fetch because the service returns the stored, possibly
        // encrypted values.
        Map<String, String> resultMap = ConfigCenterServiceFactory.createConfigService().getConfig(dataId, propertyKey);
        //再对密文的配置进行解密
        EncryptUtil.parsePropertyInfoMap(resultMap, false);
        return resultMap;
    }

    /**
     * 读取
     *
     * @param dataId
     * @return
     */
    public static Map<String, String> getConfig(String dataId) {
        // A null propertyKey is passed through unchanged; how the service treats it is decided by
        // the service.
        return getConfig(dataId, null);
    }


    /**
     * Unlike getConfig, no EncryptUtil step follows, so the string comes back exactly as the
     * service returns it, encrypted parts included.
     */
    public static String getConfigStr(String dataId) {
        if (StringUtils.isBlank(dataId)) {
            throw new RuntimeException("参数错误");
        }
        return ConfigCenterServiceFactory.createConfigService().getConfigStr(dataId);
    }

    /**
     * 获取配置方法,自定义使用解密缓存
     *
     * @param dataId
     * @param propertyKey
     * @param useDecryptCache 是否使用解密缓存
     * @return
     */
    public static Map<String, String> getConfig(String dataId, String propertyKey, boolean useDecryptCache) {
        if (StringUtils.isBlank(dataId)) {
            throw new RuntimeException("参数错误");
        }
        // Fetch and validation match getConfig(dataId, propertyKey); only the decrypt call
        // differs, taking the caller's cache flag.
        Map<String, String> resultMap = ConfigCenterServiceFactory.createConfigService().getConfig(dataId, propertyKey);
        //再对密文的配置进行解密
        EncryptUtil.parsePropertyInfoMap(resultMap, false, useDecryptCache);
        return resultMap;
    }

    /**
     * 获取配置方法,自定义使用解密缓存
     *
     * @param dataId
     * @param useDecryptCache 是否使用解密缓存
     * @return
     */
    public static Map<String, String> getConfig(String dataId, boolean useDecryptCache) {
        // Reads the whole dataId with a null propertyKey, using the caller's choice of decrypt
        // cache.
        return getConfig(dataId, null, useDecryptCache);
    }

    /**
     * 添加数据监听器
     *
     * @param dataId
     * @param dataChangeListener
     */
    public static void addListener(String dataId, ConfigCenterDataChangeListener dataChangeListener) {
        // No blank check on dataId here, unlike the read methods.
        ConfigCenterServiceFactory.createConfigService().addListener(dataId, dataChangeListener);
    }

    /**
     * 根据服务地址获取配置的值
     *
     * @param request
     * @return
     */
    public static String getConfigByServerAddress(GetConfigRequest request) {
        // The secret mode must be set before the fetch and decrypt below, since decryption uses
        // the mode held in EncryptUtil. A null configCenterType means the configured type.
        if (StringUtils.isBlank(request.getDataId())) {
            throw new RuntimeException("参数错误");
        }
        //设置当前有没有加密方式和密钥
        setSecretMode(request.getSecretKey(), request.getSecretMode());
        // 获取配置服务
        String content = ConfigCenterServiceFactory.createConfigService(ConfigCenterTypeEnum.getTypeStr(request.getConfigCenterType())).getConfigByServerAddress(request);
        //对密文进行解密，可以传入secretKey和secretMode
        return EncryptUtil.handleSm4Content(content, false, request.getSecretKey());
    }

    /**
     * 根据服务地址获取配置的值
     * @param request
     * @return
     */
    public static Map<String, String> getConfigMapByServerAddress(GetConfigRequest request) {
        // Map counterpart of getConfigByServerAddress, with the same order: validate, set the
        // mode, fetch, then decrypt the map with the request's secret key.
        if (StringUtils.isBlank(request.getDataId())) {
            throw new RuntimeException("参数错误");
        }
        //设置当前有没有加密方式和密钥
        setSecretMode(request.getSecretKey(), request.getSecretMode());

        // 获取配置服务
        Map<String, String> resultMap = ConfigCenterServiceFactory.createConfigService(ConfigCenterTypeEnum.getTypeStr(request.getConfigCenterType())).getConfigMapByServerAddress(request);
        //再对密文的配置进行解密
        EncryptUtil.parsePropertyInfoMap(resultMap, false, request.getSecretKey(), false);
        // The returned map is the service's map after parsePropertyInfoMap has processed it.
        return resultMap;
    }

    /**
     * 更新配置中的值
     *
     * @param serverAddress
     * @param dataId
     * @param configInfoStr
     */
    public static void updateConfig(String serverAddress, String dataId, String configInfoStr) {
        // This overload sets no secret key or mode and skips EncryptUtil, so configInfoStr is sent
        // exactly as given.
        UpdateConfigRequest request = new UpdateConfigRequest();
        request.setServerAddress(serverAddress);
        request.setDataId(dataId);
        request.setConfigInfoStr(configInfoStr);
        // 获取配置服务
        ConfigCenterServiceFactory.createConfigService().updateConfig(request);
    }

    /**
     * 更新配置中的值
     * @param request
     */
    public static void updateConfig(UpdateConfigRequest request) {
        // The mode is set first because handleSm4Content on the next line encrypts using it.
        setSecretMode(request.getSecretKey(), request.getSecretMode());
        String configInfoStr = EncryptUtil.handleSm4Content(request.getConfigInfoStr(), true, request.getSecretKey());
        // Overwrites the caller's request, so after this call the request holds the processed
        // string rather than the original.
        request.setConfigInfoStr(configInfoStr);
        ConfigCenterServiceFactory.createConfigService().updateConfig(request);
    }

    /**
     * 批量更新
     * @param request
     */
    public static void batchUpdateConfig(BatchUpdateConfigRequest request){
        setSecretMode(request.getSecretKey(), request.getSecretMode());
        // Each value is replaced in place through entry.setValue, so the caller's map ends up
        // holding the processed strings; a null map throws NullPointerException here.
        for (Map.Entry<String, String> entry : request.getDataIdConfigStrMap().entrySet()) {
            entry.setValue(EncryptUtil.handleSm4Content(entry.getValue(), true, request.getSecretKey()));
        }
        // The service receives the same request object, whose map now holds the processed values.
        ConfigCenterServiceFactory.createConfigService().batchUpdateConfig(request);
    }

    /**
     * 获取加密的内容
     * @param request
     * @return
     */
    public static String getSecretContent(SecretContentRequest request){
        // The service does the encryption or decryption; setting the mode first makes it visible
        // to EncryptUtil during that call.
        setSecretMode(request.getSecretKey(), request.getSecretMode());
        return ConfigCenterServiceFactory.createConfigService().getEncryptContent(request);
    }

    /**
     * 统一配置中心是否可用
     *
     * @return
     */
    public static boolean configCenterIsAvailable() {
        // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives true while
        // "yes" or "1" gives false; a missing or blank property also gives false.
        String available = System.getProperty("weaver.framework.configcenter.enabled");
        if (StringUtils.isBlank(available)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(available);
    }

    /**
     * 设置当前有没有加密方式和密钥
     *
     * @param secretkey
     * @param secretMode
     */
    private static void setSecretMode(String secretkey, ConfigCenterSecretModeEnum secretMode) {
        // Without a non-blank key the mode argument is ignored and EncryptUtil.setSecretMode is
        // not called, so a request with a mode but no key changes nothing here.
        if (StringUtils.isBlank(secretkey)) {
            return;
        }
        EncryptUtil.setSecretMode(secretMode);
    }
}
