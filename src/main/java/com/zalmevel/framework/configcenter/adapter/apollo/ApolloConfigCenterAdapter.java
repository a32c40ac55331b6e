/*
 * Fills the DTO's custom map with Apollo client settings derived from the environment and the data
 * id list. Unless weaver.deploy is "private", app.id is taken from spring.application.name. Data
 * ids with ".properties" removed become a comma-joined namespace list, and the cache directory
 * read from the map is prefixed with the user's home directory.
 */
package com.zalmevel.framework.configcenter.adapter.apollo;

import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterAdapter;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterAdapterDTO;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterDataIds;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ApolloConfigCenterAdapter implements ConfigCenterAdapter {

	@Override
	public void handle(ConfigCenterAdapterDTO dto) {
		// 非私有部署时，app.id的值从spring.application.name中获取
		if (!"private".equals(dto.getEnv().getProperty("weaver.deploy"))) {
			dto.getCustomMap().put("app.id", dto.getEnv().getProperty("spring.application.name"));
		}
		List<ConfigCenterDataIds.ConfigCenterDataId> dataIds = dto.getDataIds().getConfigCenterDataIdList();
		List<String> namespaces = new ArrayList<>();
		// Walks backwards and keeps the first sighting of each name, so the joined list comes out
		// reversed: a.properties, b.properties, c.properties give "c,b,a".
		for (int i = dataIds.size() - 1; i >= 0; i--) {
			String _namespace = replaceSuffix(dataIds.get(i).getDataId());
			if (!namespaces.contains(_namespace)) {
				namespaces.add(_namespace);
			}
		}
		dto.getCustomMap().put("apollo.bootstrap.namespaces",
				namespaces.stream().collect(Collectors.joining(",")));
		// The stored value is appended directly to user.home with no separator added, so it needs
		// its own leading separator; each call prefixes again.
		dto.getCustomMap().put("apollo.cache-dir",
				System.getProperty("user.home") + dto.getCustomMap().get("apollo.cache-dir"));
	}
	
	private String replaceSuffix(String v) {
		return v.replace(".properties", "");
	}
}
