/*
 * Holds one app entry from getAppList, with snake_case fields that mirror the response keys so
 * they can be filled by name. Only app_id, app_name, icon_url, size and url are exposed through
 * getters.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import com.priviren.xcloud.domain.Domain;

/**
 * getAppList返回的一个应用，字段名即RouterPluginManagerInstalled.KEY_RESPONSE_APPS_*，
 * 应用的"id"由Domain的id接收
 */
public class RouterPluginManagerInstalledApps extends Domain {
	private static final long serialVersionUID = 1L;
	private String version;
	private String md5;
	private String changelog;
	private boolean forced;
	// 安装包下载地址
	private String url;
	// 安装包大小，单位B
	private int size;
	private int plan_id;
	// 插件ID
	private String app_id;
	private String recommendation;
	private String introduction;
	private int download_count;
	private boolean top;
	private int seq_id;
	private boolean official;
	private String app_name;
	private String author;
	private String icon_url;
	private String upload_datetime;

	public String getApp_id() {
		return app_id;
	}

	public String getApp_name() {
		return app_name;
	}

	public String getIcon_url() {
		return icon_url;
	}

	/**
	 * Returns bytes as an int, so sizes above 2147483647 cannot be represented.
	 */
	public int getSize() {
		return size;
	}

	public String getUrl() {
		return url;
	}
}
