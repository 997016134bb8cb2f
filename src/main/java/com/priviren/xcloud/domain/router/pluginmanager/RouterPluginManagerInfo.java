/*
 * Wraps a single RouterPluginManagerPlugin in a response object. The wrapped plugin is null until
 * setRouterPluginManagerPlugin is called, so readers must check for null.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器上一个已安装插件的信息
 */
public class RouterPluginManagerInfo extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	private RouterPluginManagerPlugin routerPluginManagerPlugin;

	public RouterPluginManagerPlugin getRouterPluginManagerPlugin() {
		return routerPluginManagerPlugin;
	}

	public void setRouterPluginManagerPlugin(RouterPluginManagerPlugin routerPluginManagerPlugin) {
		this.routerPluginManagerPlugin = routerPluginManagerPlugin;
	}
}
