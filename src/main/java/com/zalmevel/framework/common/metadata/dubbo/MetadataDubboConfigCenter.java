/*
 * Publishes this application's Dubbo provider metadata to the config center and keeps a local view
 * of the published providers in step with it. At startup init() loads the push settings. It then
 * pushes the current providers into a simple and a full data ID, reads the simple data ID and
 * subscribes to it. Each snapshot goes to init(Map), which adds, replaces or removes providers in
 * MetadataDubboClient. The push settings are static, so all instances share them. pushedData
 * records what was pushed so monitor() can report it next to the simple provider map.
 */
package com.zalmevel.framework.common.metadata.dubbo;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.abstraction.IMonitoryService;
import com.zalmevel.framework.abstraction.MonitorResult;
import com.zalmevel.framework.common.constant.RpcScope;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient.MetadataDubbo;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PathMatcher;

public class MetadataDubboConfigCenter implements IMonitoryService {
	private static final Logger log = LoggerFactory.getLogger(MetadataDubboConfigCenter.class);
	private static final String DATA_ID = "weaver-framework-registercenter.properties";

	/**
	 * Ant-style matcher for the whitelist IP patterns; the host address has no slash, so it is one
	 * segment and a pattern such as 10.0.* matches 10.0.3.7.
	 */
	private final PathMatcher matcher = new AntPathMatcher();
	private static final String SEPARATOR = ",";
	/**
	 * Static, so shared by every instance: maps a full data ID to the serviceKey=json lines last
	 * pushed under it, is overwritten on each push and is read by monitor().
	 */
	private static Map<String, List<String>> pushedData = new HashMap<>();
	private volatile boolean initialized;

	/**
	 * Push gate settings, written by prepare() and read by isPush() and createDubboMetadataList();
	 * being static, a prepare() on any instance changes them for all.
	 */
	private static boolean isPushEnable = false;
	private static String whiteService;
	private static String whiteIps;
	/**
	 * Raw JSON last accepted per key from the simple data ID; init(Map) compares against it to
	 * skip unchanged values and to find keys missing from a later snapshot.
	 */
	private Map<String, String> oldMetadataDataMap = new HashMap<>();

	@Value("${spring.application.name:unknown}")
	private String appName;

	public static void setIsPushEnable(boolean isPushEnable) {
		MetadataDubboConfigCenter.isPushEnable = isPushEnable;
	}

	public static boolean isIsPushEnable() {
		return isPushEnable;
	}

	public static String getWhiteService() {
		return whiteService;
	}

	public static void setWhiteService(String whiteService) {
		MetadataDubboConfigCenter.whiteService = whiteService;
	}

	public static String getWhiteIps() {
		return whiteIps;
	}

	public static void setWhiteIps(String whiteIps) {
		MetadataDubboConfigCenter.whiteIps = whiteIps;
	}

	@SneakyThrows
	public synchronized void push(String simpleDataId, String fullDataId,
			Collection<MetadataDubbo> metadataDubbos) {
		if (!isPush()) {
			log.warn("Forbidden Push.");
			return;
		}
		// Returning here also protects the iterator().next() call below, which would throw on an
		// empty collection.
		if (CollectionUtils.isEmpty(metadataDubbos)) {
			return;
		}
		// Each list starts from the stored content only when pushing is enabled, otherwise from
		// empty, so the writes below replace rather than extend.
		List<Map> simpleList = createDubboMetadataList(simpleDataId);
		List<Map> fullList = createDubboMetadataList(fullDataId);

		for (MetadataDubbo metadataDubbo : metadataDubbos) {
			// Entries are deduplicated by md5 against stored and newly added maps alike, and the
			// simple list also leaves out providers whose scope does not support remote calls.
			if (RpcScope.supportRemote(metadataDubbo.getScope()) && !isExists(metadataDubbo.getMd5(), simpleList)) {
				simpleList.add(metadataDubbo.toRequireMap());
			}
			if (!isExists(metadataDubbo.getMd5(), fullList)) {
				fullList.add(metadataDubbo.toFullMap());
			}
		}

		// Every provider in the collection is written under the service name of the first one.
		String serviceName = metadataDubbos.iterator().next().getServiceName();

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

		// Lines come from all given providers, not only the newly added ones, and replace any
		// earlier record for this data ID.
		pushedData.put(fullDataId, lines);

		// The prefix joined with the full data ID is the format string and the service name its
		// argument; the file is overwritten in UTF-8.
		FileUtils.writeLines(
				new File(String.format(MetadataDubboConstant.WEAVER_METADATA_DUBBO_PATH_PREFIX + fullDataId, serviceName)),
				"UTF-8",
				lines);

	}

	/**
	 * Linear scan for a map whose md5 entry equals the given value; a null md5 matches any map
	 * without an md5 entry, since Objects.equals(null, null) is true.
	 */
	private boolean isExists(String md5, List<Map> dataList) {
		if (CollectionUtils.isEmpty(dataList)) {
			return false;
		}

		for (Map map : dataList) {
			Object targetMd5 = map.get("md5");
			if (Objects.equals(md5, targetMd5)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the stored list for dataId under the appName key; an empty config or a parse failure
	 * (logged) yields a new, mutable empty list.
	 */
	private List<Map> createDubboMetadataList(String dataId) {
		if (isIsPushEnable()) {
			Map<String, String> remoteConfig = ConfigCenterClient.getConfig(dataId, appName);
			if (!CollectionUtils.isEmpty(remoteConfig)) {
				try {
					return JsonUtils.parseList(remoteConfig.get(appName), Map.class);
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
		return new ArrayList<>();
	}

	/**
	 * If reading the register-center config fails, the error is logged and settings not yet
	 * assigned keep their previous values.
	 */
	private void prepare() {
		try {
			Map<String, String> config = ConfigCenterClient.getConfig(DATA_ID);
			String enable = config.get("weaver.framework.registercenter.push.enable");
			String whiteService = config.get("weaver.framework.registercenter.whiteService");
			String whiteIps = config.get("weaver.framework.registercenter.push.whiteIps");
			// Enabled only for a non-blank value Boolean.valueOf accepts, i.e. true in any letter
			// case, while yes or 1 leave it off; missing lists become empty strings, which the
			// matchers treat as match-all.
			setIsPushEnable((StringUtils.isNotBlank(enable) && Boolean.valueOf(enable)));
			setWhiteService(StringUtils.isEmpty(whiteService) ? "" : whiteService);
			setWhiteIps(StringUtils.isEmpty(whiteIps) ? "" : whiteIps);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * When the enable flag is set, appName must be on the service whitelist and the host on the IP
	 * whitelist; an exception during the checks is logged and the push goes ahead.
	 */
	private boolean isPush() {
		try {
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
	 * Matches the first non-loopback address against each comma-separated pattern; a blank list or
	 * no such address counts as a match.
	 */
	private boolean isMatchWhiteIps(String whiteIps) {
		if (StringUtils.isBlank(whiteIps)) {
			return true;
		}

		InetAddress firstNonLoopbackAddress = InetAddressUtils.findFirstNonLoopbackAddress();
		if (firstNonLoopbackAddress == null) {
			return true;
		}
		// Patterns are not trimmed, so in "10.0.*, 10.1.*" the second entry keeps its leading
		// space and cannot match.
		String[] whiteIpArr = whiteIps.split(SEPARATOR);
		for (String patternIp : whiteIpArr) {
			if (matcher.match(patternIp, firstNonLoopbackAddress.getHostAddress())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Exact, case-sensitive, untrimmed membership of appName in the comma-separated list; a blank
	 * list allows every application.
	 */
	private boolean isMatchWhiteService(String whiteService) {
		if (StringUtils.isBlank(whiteService)) {
			return true;
		}
		List<String> whiteServiceList = Arrays.asList(whiteService.split(SEPARATOR));
		return whiteServiceList.contains(appName);
	}

	/**
	 * prepare() must run before push() because push() reads the settings it loads; the initial
	 * read and the listener then route every simple-data snapshot through init(Map).
	 */
	@PostConstruct
	public void init() {
		if (initialized) {
			return;
		}
		prepare();
		if (!MetadataDubboClient.getCurrentMetadataDubboProviderMap().isEmpty()) {
			push("weaver-metadata-dubbo-provider-simple.properties", "weaver-metadata-dubbo-provider-full.properties",
					MetadataDubboClient.getCurrentMetadataDubboProviderMap().values());
		}
		init(ConfigCenterClient.getConfig("weaver-metadata-dubbo-provider-simple.properties"));
		ConfigCenterClient.addListener("weaver-metadata-dubbo-provider-simple.properties", propertyMap -> init(propertyMap));
		initialized = true;
	}

	/**
	 * Synchronized because both init() and the config-center listener reach it, and it mutates
	 * oldMetadataDataMap and the client's provider maps.
	 */
	private synchronized void init(Map<String, String> configCenterDataMap) {
		if (CollectionUtils.isEmpty(configCenterDataMap)) {
			return;
		}
		List<MetadataDubbo> changedMedataDubboProviders = new ArrayList<>();
		configCenterDataMap.forEach((k, v) -> {
			// An identical non-blank value is skipped; a blank value is always processed again.
			if (StringUtils.isNotBlank(v) && v.equals(oldMetadataDataMap.get(k))) {
				return;
			}
			try {
				List<MetadataDubbo> list = JSON.parseArray(v, MetadataDubbo.class);
				// An empty result removes the key's providers and forgets it; a non-empty one adds
				// them and remembers the JSON for the next comparison.
				if (CollUtils.isEmpty(list)) {
					MetadataDubboClient.removeSimpleMetadataDubboProviders(k);
					oldMetadataDataMap.remove(k);
				} else {
					MetadataDubboClient.addMetadataDubboProviders(k, list);
					changedMedataDubboProviders.addAll(list);
					oldMetadataDataMap.put(k, v);
				}
			} catch (Exception e) {
				// Unparseable JSON is handled like an empty list, so its earlier providers do not
				// stay registered.
				log.warn("parse fail : {}=>{}", k, v);
				MetadataDubboClient.removeSimpleMetadataDubboProviders(k);
				oldMetadataDataMap.remove(k);
			}
		});

		// Keys dropped from the config center are reported for removal, then forgotten from
		// oldMetadataDataMap.
		Set<String> removeServiceKeys = buildRemoveServiceKeys(configCenterDataMap.keySet(), oldMetadataDataMap.keySet());

		MetadataDubboClient.syncConfigCenterSimpleMetadataDubboProviders(removeServiceKeys);
		oldMetadataDataMap.keySet().removeAll(removeServiceKeys);
	}

	/**
	 * Returns local keys missing from the snapshot: snapshot {a, b} and local {a, c} give {c}; an
	 * empty side gives the immutable empty set.
	 */
	private Set<String> buildRemoveServiceKeys(Set<String> configCenterKeys, Set<String> localKeys) {
		if (CollUtils.isEmpty(configCenterKeys) || CollUtils.isEmpty(localKeys)) {
			return Collections.EMPTY_SET;
		}

		Set<String> diffServiceKeys = new HashSet<>();
		localKeys.forEach(key -> {
			if (!configCenterKeys.contains(key)) {
				diffServiceKeys.add(key);
			}
		});
		return diffServiceKeys;
	}

	/**
	 * One result per pushed full data ID with its recorded lines, plus one for the simple provider
	 * map with a key=json line per entry.
	 */
	@Override
	public List<MonitorResult> monitor() {
		List<MonitorResult> mrs = new ArrayList<>();
		pushedData.forEach((k, v) -> {
			MonitorResult mr1 = new MonitorResult();
			mr1.setTitle(k);
			mr1.setBody(v);
			mrs.add(mr1);
		});
		MonitorResult mr = new MonitorResult();
		mr.setTitle("weaver-metadata-dubbo-provider-simple.properties");
		List<String> body = new ArrayList<>();
		Map<String, Map<String, MetadataDubbo>> simpleMetadataDubboProviderMap = MetadataDubboClient.getSimpleMetadataDubboProviderMap();
		simpleMetadataDubboProviderMap.forEach((k, v) -> {
			body.add(k + "=" + JSON.toJSONString(v));
		});
		mr.setBody(body);
		mrs.add(mr);
		return mrs;
	}

}
