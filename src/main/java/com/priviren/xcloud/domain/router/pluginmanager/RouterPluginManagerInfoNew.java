/*
 * Wraps one RouterPluginManagerPluginNew in a response. The field starts null and can only be
 * assigned through its setter.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 中心服务器上一个应用的详细信息（新接口）
 */
public class RouterPluginManagerInfoNew extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	private RouterPluginManagerPluginNew routerPluginManagerPluginNew;

	public void setRouterPluginManagerPluginNew(RouterPluginManagerPluginNew routerPluginManagerPluginNew) {
		this.routerPluginManagerPluginNew = routerPluginManagerPluginNew;
	}
}
