/*
 * Builds a comma-separated list of TSF Consul contexts from the data ids, with ".properties"
 * removed, and stores it in the DTO's custom map. Duplicate names are collapsed, and the order of
 * the result follows the position of each name's last occurrence.
 */
package com.zalmevel.framework.configcenter.adapter.tsfconsul;

import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterAdapter;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterAdapterDTO;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterDataIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TsfconsulConfigCenterAdapter implements ConfigCenterAdapter {

	@Override
	public void handle(ConfigCenterAdapterDTO dto) {
		List<ConfigCenterDataIds.ConfigCenterDataId> dataIds = dto.getDataIds().getConfigCenterDataIdList();
		List<String> contexts = new ArrayList<>();
		// With [a, b, a], the backward walk yields [a, b] and the reversal turns it into "b,a".
		for (int i = dataIds.size() - 1; i >= 0; i--) {
			String _context = replaceSuffix(dataIds.get(i).getDataId());
			if (!contexts.contains(_context)) {
				contexts.add(_context);
			}
		}
		// 去重时为倒序遍历，这里恢复原有顺序
		Collections.reverse(contexts);
		dto.getCustomMap().put("weaver.framework.configcenter.tsfconsul.contexts",
				contexts.stream().collect(Collectors.joining(",")));
	}
	
	private String replaceSuffix(String v) {
		return v.replace(".properties", "");
	}

}
