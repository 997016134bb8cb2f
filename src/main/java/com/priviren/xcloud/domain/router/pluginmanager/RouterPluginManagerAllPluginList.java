/*
 * Carries the server's plugin catalogue in two independent lists, one per interface generation.
 * Each list is null until its setter runs, so callers must null-check before iterating.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import java.util.List;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 中心服务器上的插件列表
 */
public class RouterPluginManagerAllPluginList extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 插件列表
	private List<RouterPluginManagerPlugin> pluginList;
	// 应用列表（新接口）
	private List<RouterPluginManagerPluginNew> pluginListNew;

	public List<RouterPluginManagerPlugin> getPluginList() {
		return pluginList;
	}

	public void setPluginList(List<RouterPluginManagerPlugin> pluginList) {
		this.pluginList = pluginList;
	}

	public void setPluginListNew(List<RouterPluginManagerPluginNew> pluginListNew) {
		this.pluginListNew = pluginListNew;
	}
}
