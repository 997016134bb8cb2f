/*
 * Wraps the list of plugins installed on the router. The list is null until setPluginList runs, so
 * readers must check before iterating.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import java.util.List;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器上已安装的插件列表
 */
public class RouterPluginManagerInstalledList extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	private List<RouterPluginManagerPlugin> pluginList;

	public List<RouterPluginManagerPlugin> getPluginList() {
		return pluginList;
	}

	public void setPluginList(List<RouterPluginManagerPlugin> pluginList) {
		this.pluginList = pluginList;
	}
}
