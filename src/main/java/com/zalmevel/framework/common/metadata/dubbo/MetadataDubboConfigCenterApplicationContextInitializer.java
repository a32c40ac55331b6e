/*
 * Runs the same provider-metadata publish and subscribe cycle as a Spring context initializer,
 * before the context is refreshed. The first initialize() call does nothing, and the work happens
 * on the second call, only when the weaver.framework.configcenter.enabled system property is true.
 * In that call prepare() loads the push settings and application name. init() then pushes the
 * current providers under that name, reads the simple data ID and subscribes to it through
 * init(Map). Settings, the application name and the call flags are static, so every instance
 * shares them.
 */
package com.zalmevel.framework.common.metadata.dubbo;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.common.constant.ApplicationContextInitializerOrder;
import com.zalmevel.framework.common.constant.RpcScope;
import com.zalmevel.framework.common.util.CollUtils;
import com.zalmevel.framework.common.util.InetAddressUtils;
import com.zalmevel.framework.common.util.JsonUtils;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PathMatcher;

public class MetadataDubboConfigCenterApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {
    private static final Logger log = LoggerFactory.getLogger(MetadataDubboConfigCenterApplicationContextInitializer.class);
    /**
     * Static call flags: initialized turns the first initialize() call into a no-op, and handled
     * makes every call after the one that did the work return at once.
     */
    private static volatile boolean initialized;
    private static volatile boolean handled;
    private static final String DATA_ID = "weaver-framework-registercenter.properties";

    private final PathMatcher matcher = new AntPathMatcher();
    private static final String SEPARATOR = ",";
    private static boolean isPushEnable = false;
    private static String whiteService;
    private static String whiteIps;

    private static String appName;
    /**
     * Raw JSON remembered per key from the simple data ID; init(Map) compares snapshots with it to
     * skip unchanged keys and to choose keys to drop.
     */
    private Map<String, String> oldMetadataDubboConfigCenterDataMap = new HashMap<>();

    public void initialize(ConfigurableApplicationContext applicationContext) {
        if (!initialized) {
            // 首次回调仅做标记
            initialized = true;
            return;
        }
        if (handled) {
            // 仅处理一次
            return;
        }
        // 未启用配置中心时不处理
        boolean isEnableConfigCenter = isEnableConfigCenter();
        // Setting handled here means a disabled config center is checked once and the property is
        // not read again.
        if (!isEnableConfigCenter) {
            handled = true;
            return;
        }
        Environment environment = applicationContext.getEnvironment();
        // May be null when the property is unset; the value is stored as-is and later used as the
        // config key and in the whitelist check.
        String appName = environment.getProperty("spring.application.name");
        prepare(appName);
        init();
        handled = true;
    }

    /*是否启用配置中心*/
    private boolean isEnableConfigCenter() {
        // Only the exact lowercase string true enables it; an unset property disables it.
        String enabled = System.getProperty("weaver.framework.configcenter.enabled");
        return "true".equals(enabled);
    }

    public static void setIsPushEnable(boolean isPushEnable) {
        MetadataDubboConfigCenterApplicationContextInitializer.isPushEnable = isPushEnable;
    }

    public static boolean isIsPushEnable() {
        return isPushEnable;
    }

    public static String getWhiteService() {
        return whiteService;
    }

    public static void setWhiteService(String whiteService) {
        MetadataDubboConfigCenterApplicationContextInitializer.whiteService = whiteService;
    }

    public static String getWhiteIps() {
        return whiteIps;
    }

    public static void setWhiteIps(String whiteIps) {
        MetadataDubboConfigCenterApplicationContextInitializer.whiteIps = whiteIps;
    }

    public static String getAppName() {
        return appName;
    }

    public static void setAppName(String appName) {
        MetadataDubboConfigCenterApplicationContextInitializer.appName = appName;
    }

    /**
     * Unlike MetadataDubboConfigCenter.push, builds both lists only from the given providers and
     * keys them by the application name. Stored content is neither read nor deduplicated, so an
     * empty collection still writes two empty JSON arrays.
     */
    @SneakyThrows
    public synchronized void push(String simpleDataId, String fullDataId,
                                  Collection<MetadataDubboClient.MetadataDubbo> metadataDubbos) {
        if (!isPush()) {
            log.warn("Forbidden Push.");
            return;
        }
        List<Map<String, Object>> simpleList = new ArrayList<>();
        List<Map<String, Object>> fullList = new ArrayList<>();

        metadataDubbos.forEach(it -> {
            if (RpcScope.supportRemote(it.getScope())) {
                simpleList.add(it.toRequireMap());
            }
            fullList.add(it.toFullMap());
        });

        String serviceName = getAppName();

        Map<String, String> simpleDataMap = new HashMap<>();
        String simpleJson = JSON.toJSONString(simpleList);
        simpleDataMap.put(serviceName, simpleJson);
        ConfigCenterClient.addOrUpdateConfig(simpleDataId, simpleDataMap, false);

        Map<String, String> fullDataMap = new HashMap<>();
        String fullJson = JSON.toJSONString(fullList);
        fullDataMap.put(serviceName, fullJson);
        ConfigCenterClient.addOrUpdateConfig(fullDataId, fullDataMap, false);

        List<String> lines = metadataDubbos.stream().map(it -> it.getServiceKey() + "=" + JsonUtils.toJsonString(it))
                .collect(Collectors.toList());

        FileUtils.writeLines(
        new File(String.format(MetadataDubboConstant.WEAVER_METADATA_DUBBO_PATH_PREFIX + fullDataId, serviceName)),
                "UTF-8",
                lines);

    }

    /**
     * A failure reading the register-center config also leaves appName unset, because setAppName
     * runs last in the try block.
     */
    private void prepare(String appName) {
        try {
            Map<String, String> config = ConfigCenterClient.getConfig(DATA_ID);
            String enable = config.get("weaver.framework.registercenter.push.enable");
            String whiteService = config.get("weaver.framework.registercenter.whiteService");
            String whiteIps = config.get("weaver.framework.registercenter.push.whiteIps");
            setIsPushEnable((StringUtils.isNotBlank(enable) && Boolean.valueOf(enable)));
            setWhiteService(StringUtils.isEmpty(whiteService) ? "" : whiteService);
            setWhiteIps(StringUtils.isEmpty(whiteIps) ? "" : whiteIps);
            setAppName(appName);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * A forbiddenPush system property of true blocks pushing before any other check. Otherwise,
     * when the enable flag is set, both whitelists must match, and an exception lets the push go
     * ahead.
     */
    private boolean isPush() {
        try {
            String isPush = System.getProperty("weaver.framework.registercenter.forbiddenPush");
            if("true".equals(isPush)){
                return false;
            }
            if (!isIsPushEnable()) {
                return true;
            }
            boolean matchWhite = isMatchWhiteService(getWhiteService());
            if (!matchWhite) {
                return false;
            }
            return isMatchWhiteIps(getWhiteIps());
        } catch (Exception ignored) {
            log.error("", ignored);
        }
        return true;
    }

    /**
     * A blank list or a host without a non-loopback address passes; otherwise the host address
     * must match one untrimmed Ant pattern, such as 10.0.* for 10.0.3.7.
     */
    private boolean isMatchWhiteIps(String whiteIps) {
        if (StringUtils.isBlank(whiteIps)) {
            return true;
        }

        InetAddress firstNonLoopbackAddress = InetAddressUtils.findFirstNonLoopbackAddress();
        if (firstNonLoopbackAddress == null) {
            return true;
        }
        String[] whiteIpArr = whiteIps.split(SEPARATOR);
        for (String patternIp : whiteIpArr) {
            if (matcher.match(patternIp, firstNonLoopbackAddress.getHostAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the static name stored by prepare(), so the result depends on prepare() having run
     * first.
     */
    private boolean isMatchWhiteService(String whiteService) {
        if (StringUtils.isBlank(whiteService)) {
            return true;
        }
        List<String> whiteServiceList = Arrays.asList(whiteService.split(SEPARATOR));
        return whiteServiceList.contains(getAppName());
    }

    /**
     * Not guarded, so each call pushes again and registers another listener on the simple data ID;
     * it also sets the static initialized flag.
     */
    public void init() {

        push("weaver-metadata-dubbo-provider-simple.properties", "weaver-metadata-dubbo-provider-full.properties",
                MetadataDubboClient.getCurrentMetadataDubboProviderMap().values());

        init(ConfigCenterClient.getConfig("weaver-metadata-dubbo-provider-simple.properties"));
        ConfigCenterClient.addListener("weaver-metadata-dubbo-provider-simple.properties", propertyMap -> init(propertyMap));
        initialized = true;
    }

    /**
     * Synchronized because init() and the listener both reach it and both mutate
     * oldMetadataDubboConfigCenterDataMap.
     */
    private synchronized void init(Map<String, String> configCenterDataMap) {
        if (CollectionUtils.isEmpty(configCenterDataMap)) {
            return;
        }
        List<MetadataDubboClient.MetadataDubbo> changedMetadataDubboProviders = new ArrayList<>();
        configCenterDataMap.forEach((k, v) -> {
            if (StringUtils.isNotBlank(v) && v.equals(oldMetadataDubboConfigCenterDataMap.get(k))) {
                return;
            }
            try {
                List<MetadataDubboClient.MetadataDubbo> list = JSON.parseArray(v,MetadataDubboClient.MetadataDubbo.class);
                // An empty list or a parse failure removes the key's providers but keeps its
                // remembered JSON; buildRemoveServiceKeys then sees the value differ. For example,
                // remembered a=[x] and new a=[] remove a's providers, then a is reported and
                // forgotten.
                if (CollUtils.isEmpty(list)) {
                    MetadataDubboClient.removeSimpleMetadataDubboProviders(k);
                } else {
                    MetadataDubboClient.addMetadataDubboProviders(k, list);
                    changedMetadataDubboProviders.addAll(list);
                    oldMetadataDubboConfigCenterDataMap.put(k, v);
                }
            } catch (Exception e) {
                log.warn("parse fail : {}=>{}", k, v);
                MetadataDubboClient.removeSimpleMetadataDubboProviders(k);
            }
        });
        Set<String> removeServiceKeys = buildRemoveServiceKeys(configCenterDataMap,oldMetadataDubboConfigCenterDataMap);

        MetadataDubboClient.syncConfigCenterSimpleMetadataDubboProviders(removeServiceKeys);

        removeOldMetadataDubboConfigCenterDataMap(removeServiceKeys);
    }
    /**
     * Deletes each reported key from the remembered map by scanning its key set; empty-string keys
     * are never removed, and an error for one key is logged without stopping the rest.
     */
    private void removeOldMetadataDubboConfigCenterDataMap(Set<String> removeServiceKeys) {
        if (CollUtils.isEmpty(removeServiceKeys)) {
            return;
        }

        removeServiceKeys.forEach(serviceName -> {
            try {
                Iterator<String> iterator = oldMetadataDubboConfigCenterDataMap.keySet().iterator();
                while(iterator.hasNext()) {
                    if (StringUtils.isNotEmpty(serviceName) && serviceName.equals(iterator.next())) {
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                log.warn("removeOldMetadataDubboConfigCenterDataMap:{}", e);
            }
        });
    }

    /**
     * Returns remembered keys that are missing from the snapshot or whose remembered value differs
     * from it; an empty snapshot or empty remembered map yields the immutable empty set.
     */
    private Set<String> buildRemoveServiceKeys(Map<String, String> configCenterDataMap, Map<String, String> localMetadataDataMap) {
        if (CollUtils.isEmpty(configCenterDataMap) || CollUtils.isEmpty(localMetadataDataMap)) {
            return Collections.EMPTY_SET;
        }

        Set<String> diffServiceKeys = new HashSet<>();
        localMetadataDataMap.forEach((key, value) -> {
            if (!configCenterDataMap.containsKey(key) || !value.equals(configCenterDataMap.get(key))) {
                diffServiceKeys.add(key);
            }
        });
        return diffServiceKeys;
    }

    /**
     * Position among context initializers; Spring runs lower values first.
     */
    @Override
    public int getOrder() {
        return ApplicationContextInitializerOrder.METADATA_DUBBO_CONFIG_CENTER;
    }

}
