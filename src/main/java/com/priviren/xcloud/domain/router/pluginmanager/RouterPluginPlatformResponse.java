/*
 * Pairs a plugin id with the CompareResult returned for it. compareResult stays null until set, a
 * state distinct from the NONE value.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import com.priviren.xcloud.type.CompareResult;

/**
 * 平台版本对比结果中的一个插件
 */
public class RouterPluginPlatformResponse {
	// 插件ID
	private int pluginId;
	// LESS_THAN：应用需升级；MORE_THAN：插件需升级；EQUALS：兼容；NONE：不确定
	private CompareResult compareResult;

	public int getPluginId() {
		return pluginId;
	}

	public void setPluginId(int pluginId) {
		this.pluginId = pluginId;
	}

	public CompareResult getCompareResult() {
		return compareResult;
	}

	public void setCompareResult(CompareResult compareResult) {
		this.compareResult = compareResult;
	}
}
