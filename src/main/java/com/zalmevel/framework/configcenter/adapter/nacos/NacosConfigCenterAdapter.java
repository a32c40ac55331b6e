/*
 * Registers each distinct data id as a Nacos extension config entry in the DTO's custom map.
 * Duplicates are dropped by data id, with the first occurrence kept. The property-name segment is
 * found by reflection on the Nacos config properties class, and indexed data-id, group and refresh
 * keys are written in list order.
 */
package com.zalmevel.framework.configcenter.adapter.nacos;

import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterAdapter;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterAdapterDTO;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterDataIds;
import lombok.SneakyThrows;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class NacosConfigCenterAdapter implements ConfigCenterAdapter {

	private static final String EXT_CONFIG_PREFIX_2_1_2 = "extensionConfigs";
	private static final String EXT_CONFIG_PREFIX_2_1_1= "extConfig";
	private static final String NACOS_BASIC_PREFIX = "spring.cloud.nacos.config";
	private static final String CONFIG_DATA_ID = NACOS_BASIC_PREFIX + ".%s[%s].data-id";
	private static final String CONFIG_GROUP = NACOS_BASIC_PREFIX + ".%s[%s].group";
	private static final String CONFIG_REFRESH = NACOS_BASIC_PREFIX + ".%s[%s].refresh";

	@Override
	public void handle(ConfigCenterAdapterDTO dto) {
		List<ConfigCenterDataIds.ConfigCenterDataId> dataIds = dto.getDataIds().getConfigCenterDataIdList();
		// 按dataId去重
		dataIds = dataIds.stream().filter(distinctByProp(ConfigCenterDataIds.ConfigCenterDataId::getDataId))
				.collect(Collectors.toList());
		// Resolved once per call before the loop, since every key written below shares this
		// segment.
		String configPrefix = getExtConfigByVersion();
		// Indexes are positions after de-duplication, so they stay contiguous: [a, b, a] gives
		// entries [0]=a and [1]=b.
		for (int i = 0; i < dataIds.size(); i++) {
			dto.getCustomMap().put(String.format(CONFIG_DATA_ID, configPrefix, i), dataIds.get(i).getDataId());
			dto.getCustomMap().put(String.format(CONFIG_GROUP, configPrefix, i), dataIds.get(i).getGroup());
			dto.getCustomMap().put(String.format(CONFIG_REFRESH, configPrefix, i), dataIds.get(i).getRefresh());
		}
	}

	/**
	 * The returned predicate owns its seen-key map and keeps only items whose key was not seen
	 * before, so it must not be reused across streams. ConcurrentHashMap rejects null keys, so a
	 * null property value throws.
	 */
	public static <T> Predicate<T> distinctByProp(Function<? super T, ?> prop) {
		Map<Object, Boolean> map = new ConcurrentHashMap<>();
		return item -> map.putIfAbsent(prop.apply(item), Boolean.TRUE) == null;
	}

	@SneakyThrows
	private static String getExtConfigByVersion()  {
		List<String> fieldList = Arrays.asList(EXT_CONFIG_PREFIX_2_1_2, EXT_CONFIG_PREFIX_2_1_1);
		Field[] filedArr = Class.forName("com.alibaba.cloud.nacos.NacosConfigProperties").getDeclaredFields();
		Optional<Field> extConfig = Arrays.stream(filedArr).filter(item -> fieldList.contains(item.getName()))
				.findAny();
		if (!extConfig.isPresent()) {
			throw new IllegalArgumentException("not find nacos extConfig,please check");
		}
		return extConfig.get().getName();
	}

}
