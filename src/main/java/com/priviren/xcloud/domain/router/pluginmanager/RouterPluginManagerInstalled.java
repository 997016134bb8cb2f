/*
 * Holds one decoded response listing plugin apps: the string constants are the JSON key names for
 * the top-level fields and for each entry of the "apps" array, and the plain fields hold the
 * matching values. No parsing happens in this class, so whatever fills it must use these keys and
 * call the setters. The from, to and total_num fields describe which slice of a larger list this
 * response carries.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import java.util.List;

public class RouterPluginManagerInstalled {
	/**
	 * Top-level keys, one per field below; "apps" names the array whose elements use the
	 * KEY_RESPONSE_APPS_* keys.
	 */
	public final static String KEY_RESPONSE_ERRORCODE = "errorcode";		
	public final static String KEY_RESPONSE_FROM = "from";
	public final static String KEY_RESPONSE_TO = "to";
	public final static String KEY_RESPONSE_TOTAL_NUM = "total_num";
	public final static String KEY_RESPONSE_APPS = "apps";
	public final static String KEY_RESPONSE_APIVERSION = "api_version";
	
	
	/**
	 * Per-app keys, read inside each element of the "apps" array; only some are shown stored in
	 * this class, the rest describe app entries elsewhere.
	 */
	public final static String KEY_RESPONSE_APPS_ID = "id";
	public final static String KEY_RESPONSE_APPS_VERSION = "version";
	public final static String KEY_RESPONSE_APPS_MD5 = "md5";
	public final static String KEY_RESPONSE_APPS_CHANGELOG = "changelog";
	public final static String KEY_RESPONSE_APPS_FORCED = "forced";
	public final static String KEY_RESPONSE_APPS_URL = "url";
	public final static String KEY_RESPONSE_APPS_SIZE = "size";
	public final static String KEY_RESPONSE_APPS_PLAN_ID = "plan_id";
	public final static String KEY_RESPONSE_APPS_APP_ID = "app_id";

	public final static String KEY_RESPONSE_APPS_RECOMMENDATION = "recommendation";
	public final static String KEY_RESPONSE_APPS_INTRODUCTION = "introduction";
	public final static String KEY_RESPONSE_APPS_DOWNLOAD_COUNT = "download_count";
	public final static String KEY_RESPONSE_APPS_TOP = "top";
	public final static String KEY_RESPONSE_APPS_SEQ_ID = "seq_id";
	public final static String KEY_RESPONSE_APPS_OFFICIAL = "official";
	public final static String KEY_RESPONSE_APPS_APP_NAME = "app_name";
	public final static String KEY_RESPONSE_APPS_AUTHOR = "author";
	public final static String KEY_RESPONSE_APPS_ICON_URL = "icon_url";

	public final static String KEY_RESPONSE_APPS_UPLOAD_DATETIME = "upload_datetime";
	
	/**
	 * Values start at Java defaults (null, 0) until a setter runs, so an unfilled object reads as
	 * errorcode 0 with no apps.
	 */
	private String api_version;
	private int errorcode;
	private int from;
	private int to;
	private int total_num;
	/**
	 * Stored and returned as given, without copying, so callers share the same list.
	 */
	private List<RouterPluginManagerInstalledApps> apps;
	
	public String getApi_version() {
		return api_version;
	}
	public void setApi_version(String api_version) {
		this.api_version = api_version;
	}
	public int getErrorcode() {
		return errorcode;
	}
	public void setErrorcode(int errorcode) {
		this.errorcode = errorcode;
	}
	public int getFrom() {
		return from;
	}
	public void setFrom(int from) {
		this.from = from;
	}
	public int getTo() {
		return to;
	}
	public void setTo(int to) {
		this.to = to;
	}
	public int getTotal_num() {
		return total_num;
	}
	public void setTotal_num(int total_num) {
		this.total_num = total_num;
	}
	public List<RouterPluginManagerInstalledApps> getApps() {
		return apps;
	}
	public void setApps(List<RouterPluginManagerInstalledApps> apps) {
		this.apps = apps;
	}
}
