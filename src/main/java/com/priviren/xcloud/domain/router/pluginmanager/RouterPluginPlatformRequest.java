/*
 * Holds one plugin's entry for the version comparison. RouterPluginPlatformVersion.toString writes
 * its three fields as plugin_id, plugin_version and app_version, in that order.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

/**
 * 平台版本对比请求中的一个插件
 */
public class RouterPluginPlatformRequest {
	// 插件ID
	private int pluginId;
	// 路由器上插件的版本
	private String pluginVersion;
	// 手机应用的版本
	private String appVersion;

	public int getPluginId() {
		return pluginId;
	}

	public void setPluginId(int pluginId) {
		this.pluginId = pluginId;
	}

	public String getPluginVersion() {
		return pluginVersion;
	}

	public void setPluginVersion(String pluginVersion) {
		this.pluginVersion = pluginVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}
