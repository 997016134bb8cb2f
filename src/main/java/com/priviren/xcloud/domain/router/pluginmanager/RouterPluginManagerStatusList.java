/*
 * Wraps the router's list of plugin install status entries. The list is null until
 * setRouterPluginManagerStatusList runs, and the getter hands back that same list reference.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import java.util.List;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器插件的安装状态列表
 */
public class RouterPluginManagerStatusList extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	private List<RouterPluginManagerStatus> routerPluginManagerStatusList;

	public List<RouterPluginManagerStatus> getRouterPluginManagerStatusList() {
		return routerPluginManagerStatusList;
	}

	public void setRouterPluginManagerStatusList(List<RouterPluginManagerStatus> routerPluginManagerStatusList) {
		this.routerPluginManagerStatusList = routerPluginManagerStatusList;
	}
}
